// Stand-in for the Android resource readers of androidx.compose.ui.res (painterResource(Int),
// stringResource(Int)): they read the app's packaged resources through LocalContext.
package androidx.compose.ui.res

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalContext
import org.jetbrains.skia.Image

@Composable
fun painterResource(id: Int): Painter {
    val context = LocalContext.current
    return remember(context, id) {
        // Only encoded bitmaps decode here; the real painterResource also loads vector drawables.
        val bytes = context.resources.openRawResource(id).use { it.readBytes() }
        BitmapPainter(Image.makeFromEncoded(bytes).toComposeImageBitmap())
    }
}

@Composable
fun stringResource(id: Int): String = LocalContext.current.getString(id)
