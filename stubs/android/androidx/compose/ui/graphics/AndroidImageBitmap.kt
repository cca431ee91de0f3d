// Stand-in for androidx.compose.ui.graphics' Android-only bridge Bitmap.asImageBitmap(): it copies
// an android.graphics.Bitmap's pixels into a Skia bitmap.
package androidx.compose.ui.graphics

import android.graphics.Bitmap
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo

fun Bitmap.asImageBitmap(): ImageBitmap {
    // Copies the pixels; the real bridge wraps the Bitmap, so its later changes show.
    val pixels = IntArray(width * height)
    getPixels(pixels, 0, width, 0, 0, width, height)
    val bytes = ByteBuffer.allocate(pixels.size * 4).order(ByteOrder.LITTLE_ENDIAN)
    pixels.forEach(bytes::putInt)
    val skiaBitmap = org.jetbrains.skia.Bitmap()
    val info = ImageInfo(width, height, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL)
    skiaBitmap.allocPixels(info)
    skiaBitmap.installPixels(info, bytes.array(), width * 4)
    return skiaBitmap.asComposeImageBitmap()
}
