// Stand-in for coil.compose.AsyncImage (Android-only on Maven Central): loads file:///android_asset/
// images through the context's assets, decodes them with the loader's decoders (bitmaps with Skia),
// and draws them with Compose's Image.
package coil.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.loadImageBitmap
import coil.ImageLoader
import coil.request.ImageRequest

private const val ASSET_PREFIX = "file:///android_asset/"

@Composable
fun AsyncImage(
    model: Any?,
    contentDescription: String?,
    imageLoader: ImageLoader,
    modifier: Modifier = Modifier,
    colorFilter: ColorFilter? = null,
) {
    val data = (model as? ImageRequest)?.data ?: model
    val density = LocalDensity.current
    // Loads synchronously, and only string models as asset paths. Coil loads in the background and
    // also takes URLs, files and other data.
    val painter: Painter? = remember(data, imageLoader, density) {
        val path = (data as? String)?.removePrefix(ASSET_PREFIX) ?: return@remember null
        runCatching {
            imageLoader.context.assets.open(path).use { input ->
                imageLoader.decoders.firstOrNull { it.handles(path) }?.decode(input, density)
                    ?: BitmapPainter(loadImageBitmap(input))
            }
        }.getOrNull()
    }
    if (painter == null) {
        Box(modifier)
    } else {
        Image(painter = painter, contentDescription = contentDescription, modifier = modifier, colorFilter = colorFilter)
    }
}
