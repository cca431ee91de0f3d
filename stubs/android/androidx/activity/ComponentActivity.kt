// Stand-in for androidx.activity's ComponentActivity and enableEdgeToEdge (no package on Maven Central):
// an Activity that is a LifecycleOwner, keeps the Compose content for a host to compose, and runs
// the back callbacks that BackHandler registers.
package androidx.activity

import android.app.Activity
import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

open class ComponentActivity : Activity(), LifecycleOwner {
    /**
     * createUnsafe skips the main-thread checks that androidx's ComponentActivity gets from
     * LifecycleRegistry(this).
     */
    private val lifecycleRegistry = LifecycleRegistry.createUnsafe(this)

    override val lifecycle: Lifecycle
        get() = lifecycleRegistry

    /** What setContent handed in, with the Android locals provided; a host composes it. */
    var composeContent: (@Composable () -> Unit)? = null

    /** Back callbacks in registration order; the newest enabled one handles back. */
    val backCallbacks = mutableListOf<BackCallback>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        super.onDestroy()
    }

    @Deprecated("Deprecated in Android")
    override fun onBackPressed() {
        val callback = backCallbacks.lastOrNull { it.enabled }
        if (callback != null) callback.onBack() else @Suppress("DEPRECATION") super.onBackPressed()
    }

    class BackCallback(var enabled: Boolean, var onBack: () -> Unit)
}

/** Lets the content draw behind the system bars. */
fun ComponentActivity.enableEdgeToEdge() {
    // Only stops the decor from fitting the system windows. Androidx's enableEdgeToEdge also makes
    // the bars transparent and sets their icon appearance.
    window.setDecorFitsSystemWindows(false)
}
