// Stand-in for Android's Canvas.drawText(String, Float, Float, Paint) on Compose's nativeCanvas: on
// desktop nativeCanvas is a Skia canvas, so this draws the text with the Android Paint's colour, size
// and weight through Skia. It sits in the caller's package, so the caller needs no import.
package com.elmeto.seedatlas.ui.screen

import android.graphics.Paint
import org.jetbrains.skia.Font
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.FontStyle

internal fun org.jetbrains.skia.Canvas.drawText(text: String, x: Float, y: Float, paint: Paint) {
    val skiaPaint = org.jetbrains.skia.Paint().apply {
        color = paint.color
        isAntiAlias = paint.isAntiAlias
    }
    val style = if (paint.typeface?.isBold == true) FontStyle.BOLD else FontStyle.NORMAL
    // Ignores the Paint's text alignment and font family; Android honours both.
    drawString(text, x, y, Font(FontMgr.default.matchFamilyStyle(null, style), paint.textSize), skiaPaint)
}
