/*
 * Frames a map capture and renders it. SeedMapCaptureFrame draws a fixed 4:3 border across the
 * screen width. It measures that border in whole pixels and passes the size to onCapture when the
 * capture button is pressed, while Cancel and the back gesture both call onCancel.
 * captureSeedMapFrame takes such a size together with the loaded tiles, the centre block and the
 * zoom. It samples one tile cell for every output pixel, reads each loaded tile's pixels at most
 * once through a per-call cache, and compresses the result to WebP.
 */
package com.elmeto.seedatlas.ui.screen

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elmeto.seedatlas.i18n.saText
import java.io.ByteArrayOutputStream
import kotlin.math.floor

/**
 * The fixed 4:3 frame over the flat map while a capture is framed, with its purpose's title and
 * Cancel and capture buttons. The map still pans and zooms under it; the capture reports the
 * frame's size in pixels, centred on the map's centre.
 */
@Composable
internal fun SeedMapCaptureFrame(purpose: SeedMapCapturePurpose, onCancel: () -> Unit, onCapture: (IntSize) -> Unit) {
    // The back gesture cancels like the Cancel button, so leaving the frame never triggers a
    // capture.
    BackHandler(onBack = onCancel)
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The frame leaves 24 dp on each side and keeps a 4:3 ratio; on a 400 dp wide screen it is
        // 352 by 264 dp.
        val frameWidth = maxWidth - 48.dp
        val frameHeight = frameWidth * 3 / 4
        // Rounded to whole pixels at the current density, the unit the capture works in; at
        // density 2 the 352 by 264 dp frame becomes 704 by 528 pixels.
        val framePixels = with(LocalDensity.current) { IntSize(frameWidth.roundToPx(), frameHeight.roundToPx()) }
        // Only a border is drawn, so the map shows through the frame unchanged.
        Box(
            Modifier
                .align(Alignment.Center)
                .size(frameWidth, frameHeight)
                .border(2.dp, Color.White, RoundedCornerShape(4.dp)),
        )
        // The panel is drawn over the map rather than laid out beside it, so the frame's size
        // ignores the panel.
        Surface(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(8.dp),
            shape = RoundedCornerShape(20.dp),
            color = Color.White,
            contentColor = DrawerText,
            shadowElevation = 6.dp,
        ) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Every purpose other than Share gets the plain title and button text.
                val share = purpose == SeedMapCapturePurpose.Share
                Text(saText(if (share) "Frame your shared map" else "Frame your map"), fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                Text(saText("Move and zoom the map inside the fixed frame."), color = DrawerMuted, fontSize = 12.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = onCancel) { Text(saText("Cancel")) }
                    // The size comes from the latest composition, so after a rotation or width
                    // change the new frame size is reported.
                    Button(onClick = { onCapture(framePixels) }, modifier = Modifier.weight(1f)) {
                        Text(saText(if (share) "Create share image" else "Use this view"))
                    }
                }
            }
        }
    }
}

/**
 * The loaded tiles inside a frame of [frame] pixels centred on the map's centre, as the flat map
 * draws them (one quart cell covers 1 / resolution pixels), compressed to WebP; the map's dark
 * background shows where no tile is loaded. Null when the image cannot be compressed.
 */
internal fun captureSeedMapFrame(
    tiles: Map<SeedMapTileCoordinate, SeedMapTile>,
    centerX: Int,
    centerZ: Int,
    zoom: Float,
    frame: IntSize,
): ByteArray? {
    // Cells per screen pixel; a value of 0.5 means each cell spans two pixels.
    val cellsPerPixel = seedMapResolution(zoom)
    // Per-call cache of tile pixel arrays keyed by tile coordinate, so readPixels copies a loaded
    // tile once rather than once per output pixel.
    val tilePixels = HashMap<SeedMapTileCoordinate, IntArray?>()
    // Pixels are filled row by row: index % width is the column and index / width the row. The
    // centre block is divided by 4 to get a cell, and each pixel samples at its own centre. For
    // width 704, centerX 100 and 0.5 cells per pixel, column 0 samples 25 + (0.5 - 352) * 0.5 =
    // -150.75, which floors to cell -151.
    val pixels = IntArray(frame.width * frame.height) { index ->
        val cellX = floor(centerX / 4f + (index % frame.width + 0.5f - frame.width / 2f) * cellsPerPixel).toInt()
        // The same mapping runs down the rows, so larger Z lies lower in the image.
        val cellZ = floor(centerZ / 4f + (index / frame.width + 0.5f - frame.height / 2f) * cellsPerPixel).toInt()
        // floorDiv rounds toward negative infinity, so cell -1 falls in tile -1 instead of tile 0,
        // and negative coordinates do not fold back onto tile 0.
        val coordinate = SeedMapTileCoordinate(Math.floorDiv(cellX, SEED_MAP_TILE_CELLS), Math.floorDiv(cellZ, SEED_MAP_TILE_CELLS))
        val tile = tilePixels.getOrPut(coordinate) { tiles[coordinate]?.bitmap?.pixels() }
        // floorMod keeps the in-tile column and row within 0 until SEED_MAP_TILE_CELLS even for
        // negative cells. The row-major index needs each tile bitmap to hold exactly one pixel per
        // cell. A tile that is absent or has no bitmap gives the opaque dark background colour.
        tile?.get(Math.floorMod(cellZ, SEED_MAP_TILE_CELLS) * SEED_MAP_TILE_CELLS + Math.floorMod(cellX, SEED_MAP_TILE_CELLS)) ?: 0xFF111827.toInt()
    }
    // Collects the encoded bytes in memory; nothing is written to storage.
    val bytes = ByteArrayOutputStream()
    // The suppression covers CompressFormat.WEBP, which newer Android releases deprecate.
    @Suppress("DEPRECATION")
    val compressed = Bitmap.createBitmap(pixels, frame.width, frame.height, Bitmap.Config.ARGB_8888)
        .compress(Bitmap.CompressFormat.WEBP, 90, bytes)
    // When compress reports failure, the partly written bytes are discarded and null is returned.
    return bytes.toByteArray().takeIf { compressed }
}

/**
 * Copies the whole bitmap into a new width * height ARGB array in row-major order, matching the
 * index computed in captureSeedMapFrame.
 */
private fun ImageBitmap.pixels(): IntArray = IntArray(width * height).also { readPixels(it) }
