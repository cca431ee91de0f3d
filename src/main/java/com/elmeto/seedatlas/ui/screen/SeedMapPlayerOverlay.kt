package com.elmeto.seedatlas.ui.screen

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.elmeto.seedatlas.data.SeedAtlasMinecraftPlayerPosition
import kotlin.math.floor
import kotlin.math.roundToInt

/** The player's pixel arrow, pointing north: `#` outline, `o` fill. */
private val MINECRAFT_PLAYER_PIXELS = listOf(
    "....#....",
    "...#o#...",
    "..#ooo#..",
    ".#ooooo#.",
    "#ooooooo#",
    "###ooo###",
    "..#ooo#..",
    "..#ooo#..",
    "..#####..",
)

/** The arrow as a bitmap: a white outline round a blue fill. */
internal fun minecraftPlayerImage(): ImageBitmap {
    val colors = MINECRAFT_PLAYER_PIXELS.joinToString("").map {
        when (it) {
            '#' -> android.graphics.Color.WHITE
            'o' -> NavigationBlue.toArgb()
            else -> android.graphics.Color.TRANSPARENT
        }
    }.toIntArray()
    val side = MINECRAFT_PLAYER_PIXELS.size
    return Bitmap.createBitmap(colors, side, side, Bitmap.Config.ARGB_8888).asImageBitmap()
}

/**
 * The Minecraft players on the flat map, each at its block and turned to its heading (degrees
 * clockwise from north, the way route bearings count; a missing heading points north).
 */
@Composable
internal fun SeedMapPlayerOverlay(
    positions: List<SeedAtlasMinecraftPlayerPosition>,
    centerX: Int,
    centerZ: Int,
    blocksPerPixel: Float,
    modifier: Modifier = Modifier,
) {
    val image = remember { minecraftPlayerImage() }
    BoxWithConstraints(modifier) {
        // Must match size(24.dp) below so the arrow's centre sits on the block.
        val iconSize = with(LocalDensity.current) { 24.dp.roundToPx() }
        positions.forEach { position ->
            val (screenX, screenY) = seedMapMarkerScreenPosition(
                floor(position.x).toInt(), floor(position.z).toInt(), centerX, centerZ, blocksPerPixel, constraints.maxWidth, constraints.maxHeight,
            )
            Box(
                Modifier
                    .offset { IntOffset((screenX - iconSize / 2f).roundToInt(), (screenY - iconSize / 2f).roundToInt()) }
                    .size(24.dp)
                    .rotate(if (position.heading.isNaN()) 0f else position.heading.toFloat())
                    .testTag("seed-map-player"),
                propagateMinConstraints = true,
            ) {
                SensingOverlayImage(image)()
            }
        }
    }
}
