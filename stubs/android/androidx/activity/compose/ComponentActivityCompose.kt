// Stand-in for androidx.activity.compose (setContent, BackHandler): no package on Maven Central.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import android.widget.FrameLayout

/**
 * Keeps the content in [ComponentActivity.composeContent], with LocalContext (the activity) and
 * LocalView (the activity's content view) provided, for a host to compose.
 */
fun ComponentActivity.setContent(
    parent: CompositionContext? = null,
    content: @Composable () -> Unit,
) {
    val view = FrameLayout(this)
    setContentView(view)
    // Nothing is composed here and parent is ignored. The real setContent composes the content at
    // once in a ComposeView, using parent as its parent composition.
    composeContent = {
        CompositionLocalProvider(LocalContext provides this, LocalView provides view) {
            content()
        }
    }
}

/** While composed and enabled, system back runs [onBack] instead of closing the activity. */
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val activity = LocalContext.current as? ComponentActivity ?: return
    val callback = remember { ComponentActivity.BackCallback(enabled, onBack) }
    SideEffect {
        callback.enabled = enabled
        callback.onBack = onBack
    }
    DisposableEffect(activity, callback) {
        activity.backCallbacks.add(callback)
        onDispose { activity.backCallbacks.remove(callback) }
    }
}
