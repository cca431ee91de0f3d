// Stand-in for androidx.compose.ui.graphics' Android-only bridges: Bitmap.asImageBitmap() copies
// an android.graphics.Bitmap's pixels into a Skia bitmap, and drawText lets an Android Paint draw
// text on the desktop nativeCanvas (a Skia canvas).
package androidx.compose.ui.graphics

import android.graphics.Bitmap
import android.graphics.Paint
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Font
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.FontStyle
import org.jetbrains.skia.ImageInfo

fun Bitmap.asImageBitmap(): ImageBitmap {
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

fun org.jetbrains.skia.Canvas.drawText(text: String, x: Float, y: Float, paint: Paint) {
    val skiaPaint = org.jetbrains.skia.Paint().apply {
        color = paint.color
        isAntiAlias = paint.isAntiAlias
    }
    val style = if (paint.typeface?.isBold == true) FontStyle.BOLD else FontStyle.NORMAL
    drawString(text, x, y, Font(FontMgr.default.matchFamilyStyle(null, style), paint.textSize), skiaPaint)
}
