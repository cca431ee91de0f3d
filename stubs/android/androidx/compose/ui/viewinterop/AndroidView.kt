// Stand-in for androidx.compose.ui.viewinterop.AndroidView: creates the view once with the
// composition's Context, adds it under LocalView (the real one attaches it to the window's view
// tree, so View.post and attach callbacks work) and runs update on every recomposition.
// Nothing draws an Android view into the desktop canvas; the space it takes is laid out by the
// modifier.
package androidx.compose.ui.viewinterop

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView

@Composable
fun <T : View> AndroidView(
    factory: (Context) -> T,
    modifier: Modifier = Modifier,
    update: (T) -> Unit = {},
) {
    val context = LocalContext.current
    val host = LocalView.current as? ViewGroup
    val view = remember(context) { factory(context) }
    // Composition may run on another thread than the view tree's (the desktop UI thread), so the
    // tree is changed on its own thread.
    DisposableEffect(host, view) {
        host?.post { host.addView(view) }
        onDispose { host?.post { host.removeView(view) } }
    }
    SideEffect { update(view) }
    Box(modifier)
}
