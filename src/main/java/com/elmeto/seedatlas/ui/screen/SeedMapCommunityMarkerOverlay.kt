/*
 * Draws community seeds as tappable markers over the map. Each seed's block position goes through
 * seedMapMarkerScreenPosition with the map's centre and blocks-per-pixel scale. Markers far
 * outside the viewport are skipped, and the rest are offset so the flag icon sits on the point
 * with the name label below it. One infinite transition drives the pulse of every unselected
 * marker, while the seed whose id equals selectedSeedId is drawn larger and steady. A tap anywhere
 * on a marker passes its seed to onSeedClick; the overlay keeps no selection of its own.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elmeto.seedatlas.R
import com.elmeto.seedatlas.data.SeedAtlasCommunitySeed
import kotlin.math.roundToInt

/**
 * Every unselected marker reads the same pulse value, so all of them breathe in step rather than
 * each on its own clock.
 */
@Composable
fun SeedMapCommunityMarkerOverlay(
    seeds: List<SeedAtlasCommunitySeed>,
    centerX: Int,
    centerZ: Int,
    blocksPerPixel: Float,
    selectedSeedId: Long?,
    onSeedClick: (SeedAtlasCommunitySeed) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Unselected markers breathe between 94% and 108% size, 760 ms each way, and reverse at each
    // end.
    val pulse by rememberInfiniteTransition(label = "community-seed-marker").animateFloat(
        initialValue = 0.94f,
        targetValue = 1.08f,
        animationSpec = infiniteRepeatable(tween(760), RepeatMode.Reverse),
        label = "community-seed-pulse",
    )
    // BoxWithConstraints provides the viewport size in pixels, which both the projection and the
    // visibility check need.
    BoxWithConstraints(modifier = modifier) {
        val density = LocalDensity.current
        val markerWidth = 164.dp
        // Pixel sizes are needed because the offset lambda works in integer pixels, not dp.
        val markerWidthPx = with(density) { markerWidth.roundToPx() }
        val iconSize = 58.dp
        val iconSizePx = with(density) { iconSize.roundToPx() }
        // Both sizes are in pixels, the same unit as the projected positions; with blocksPerPixel
        // 4 and a 1080 px wide viewport, a seed 40 blocks west of centre lands at x = 540 - 10 =
        // 530.
        val viewportWidth = constraints.maxWidth
        val viewportHeight = constraints.maxHeight
        // Markers are emitted in list order, so where two overlap the later seed draws on top;
        // being selected does not bring a marker forward.
        seeds.forEach { seed ->
            val (screenX, screenY) = seedMapMarkerScreenPosition(
                seed.x,
                seed.z,
                centerX,
                centerZ,
                blocksPerPixel,
                viewportWidth,
                viewportHeight,
            )
            // Skip markers lying more than 48px outside the viewport.
            if (screenX in -48f..viewportWidth + 48f && screenY in -48f..viewportHeight + 48f) {
                // Clickable sits on the whole column, so both the icon and the name label select
                // the seed.
                Column(
                    modifier = Modifier
                        .offset {
                            // Centers the column horizontally on the point but centers only the
                            // icon vertically, so the icon sits on the seed's position and the
                            // label hangs below it. At density 2, markerWidthPx is 328 and
                            // iconSizePx is 116, giving a shift of (-164, -58).
                            IntOffset(
                                (screenX - markerWidthPx / 2f).roundToInt(),
                                (screenY - iconSizePx / 2f).roundToInt(),
                            )
                        }
                        .width(markerWidth)
                        .clickable { onSeedClick(seed) },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Selection is by id, so a seed stays highlighted across a reloaded list as
                    // long as its id is unchanged.
                    val selected = seed.id == selectedSeedId
                    // Only this icon surface is scaled; the name label below keeps its size while
                    // the icon pulses.
                    Surface(
                        modifier = Modifier
                            .size(iconSize)
                            .graphicsLayer {
                                // A selected marker holds a fixed 110% scale instead of pulsing,
                                // so it stays larger than any pulse frame.
                                scaleX = if (selected) 1.1f else pulse
                                // Because pulse is read inside the graphicsLayer block, each
                                // animation frame updates only the layer and the marker is not
                                // recomposed.
                                scaleY = if (selected) 1.1f else pulse
                            },
                        shape = RoundedCornerShape(15.dp),
                        color = Color(0xFFFFF7D0),
                        shadowElevation = if (selected) 9.dp else 6.dp,
                        border = BorderStroke(if (selected) 3.dp else 2.dp, NavigationBlue),
                    ) {
                        // Centres the flag within the 58 dp rounded tile.
                        Box(contentAlignment = Alignment.Center) {
                            // The flag grows from 30 to 34 dp when selected, on top of the 110%
                            // layer scale.
                            Image(
                                painter = painterResource(R.drawable.seed_map_location_flag),
                                contentDescription = null,
                                modifier = Modifier.size(if (selected) 34.dp else 30.dp),
                            )
                        }
                    }
                    // The label spans the full 164 dp marker width, 5 dp below the icon, with a
                    // dark translucent fill and a thin white edge behind the white title.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 5.dp),
                        shape = RoundedCornerShape(9.dp),
                        color = Color(0xD90D1D36),
                        shadowElevation = 5.dp,
                        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.92f)),
                    ) {
                        seedNameLabel(seed)
                    }
                }
            }
        }
    }
}

/**
 * Lays out a small flag followed by the seed's title on one row across the label's width;
 * textAlign centres the lines of a two-line title against each other.
 */
@Composable
private fun seedNameLabel(seed: SeedAtlasCommunitySeed) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Padding inside the 20 dp size leaves the flag drawn at 15 dp, with the remaining 5 dp as
        // a gap before the text.
        Image(
            painter = painterResource(R.drawable.seed_map_location_flag),
            contentDescription = null,
            modifier = Modifier
                .size(20.dp)
                .padding(end = 5.dp),
        )
        // Names are capped at two lines within the 164 dp marker width; longer names end in an
        // ellipsis.
        Text(
            text = seed.title,
            style = MaterialTheme.typography.labelSmall.copy(
                fontWeight = FontWeight.Black,
                fontSize = 11.sp,
                lineHeight = 13.sp,
            ),
            color = Color.White,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )
    }
}
