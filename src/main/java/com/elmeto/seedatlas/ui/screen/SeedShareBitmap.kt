package com.elmeto.seedatlas.ui.screen

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import com.elmeto.seedatlas.data.SeedMapDimension
import com.elmeto.seedatlas.data.SeedMapVersion
import com.elmeto.seedatlas.data.seedMapShareUrl
import com.elmeto.seedatlas.i18n.saText
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

private const val SHARE_CARD_WIDTH = 1080
private const val SHARE_PLATE_HEIGHT = 420
private const val SHARE_QR_SIZE = 300
private const val SHARE_MARGIN = 48

/**
 * The share card: the map screenshot, scaled to the card's width, above a SeedAtlas information
 * plate with the version, the world seed and the coordinates, and a QR code of the map's link with
 * "SCAN TO OPEN" under it. Throws when the screenshot cannot be decoded.
 */
internal fun createSeedShareBitmap(
    context: Context,
    screenshotWebp: ByteArray,
    seed: Long,
    version: SeedMapVersion,
    dimension: SeedMapDimension,
    x: Int,
    z: Int,
): Bitmap {
    val map = checkNotNull(BitmapFactory.decodeByteArray(screenshotWebp, 0, screenshotWebp.size)) { saText("Could not create the share image.") }
    val mapHeight = SHARE_CARD_WIDTH * map.height / map.width
    val card = Bitmap.createBitmap(SHARE_CARD_WIDTH, mapHeight + SHARE_PLATE_HEIGHT, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(card)
    canvas.drawColor(0xFF172033.toInt())
    canvas.drawBitmap(map, null, Rect(0, 0, SHARE_CARD_WIDTH, mapHeight), Paint(Paint.FILTER_BITMAP_FLAG))
    val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF9AA6B8.toInt()
        textSize = 26f
        typeface = Typeface.DEFAULT_BOLD
    }
    val valuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        typeface = Typeface.DEFAULT_BOLD
    }
    val qrLeft = SHARE_CARD_WIDTH - SHARE_MARGIN - SHARE_QR_SIZE
    val qrTop = mapHeight + 36
    // A value shrinks below 42 px when it would run into the QR code.
    val valueWidth = qrLeft - SHARE_MARGIN * 2f
    listOf(
        saText("MAP VERSION") to "${version.displayLabel} · ${dimension.label}",
        saText("WORLD SEED") to seed.toString(),
        saText("COORDINATES") to "X $x   Z $z",
    ).forEachIndexed { index, (label, value) ->
        val top = mapHeight + 64f + index * 120f
        canvas.drawText(label, SHARE_MARGIN.toFloat(), top, labelPaint)
        valuePaint.textSize = 42f
        valuePaint.textSize = minOf(42f, 42f * valueWidth / valuePaint.measureText(value).coerceAtLeast(1f))
        canvas.drawText(value, SHARE_MARGIN.toFloat(), top + 50f, valuePaint)
    }
    labelPaint.textAlign = Paint.Align.CENTER
    canvas.drawText(saText("SCAN TO OPEN"), qrLeft + SHARE_QR_SIZE / 2f, qrTop + SHARE_QR_SIZE + 40f, labelPaint)
    // The modules are written as pixels (dark on white, with the quiet zone), so the code stays sharp.
    val link = seedMapShareUrl(seed, version, dimension.value, x, z)
    val matrix = QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, SHARE_QR_SIZE, SHARE_QR_SIZE)
    val modules = IntArray(SHARE_QR_SIZE * SHARE_QR_SIZE) { if (matrix[it % SHARE_QR_SIZE, it / SHARE_QR_SIZE]) Color.BLACK else Color.WHITE }
    card.setPixels(modules, 0, SHARE_QR_SIZE, qrLeft, qrTop, SHARE_QR_SIZE, SHARE_QR_SIZE)
    return card
}
