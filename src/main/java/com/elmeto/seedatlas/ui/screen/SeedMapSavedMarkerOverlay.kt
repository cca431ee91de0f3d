/*
 * Overlays saved coordinates on the seed map as tappable badges with labels. For each marker,
 * seedMapMarkerScreenPosition turns the world x/z, the map centre and blocksPerPixel into a pixel
 * point in the overlay. Markers whose point lies outside the viewport plus a margin are skipped.
 * The rest get a column placed so the badge centre sits on that point, with the label hanging
 * below. Selection comes from comparing selectedMarkerId with each marker id, a tap passes the
 * marker to onMarkerClick, and SeedMapSavedMarkerSurfaceContent fills the badge with the marker's
 * icon.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elmeto.seedatlas.data.SavedCoordinate
import com.elmeto.seedatlas.i18n.saText
import com.elmeto.seedatlas.ui.SvgIcon
import kotlin.math.roundToInt

// Draws the saved-marker overlay: markers that fall near the visible seed map
// get a tappable badge with a label below it.
@Composable
fun SeedMapSavedMarkerOverlay(
    markers: List<SavedCoordinate>,
    centerX: Int,
    centerZ: Int,
    blocksPerPixel: Float,
    selectedMarkerId: Long?,
    onMarkerClick: (SavedCoordinate) -> Unit,
    modifier: Modifier = Modifier,
) {
    // BoxWithConstraints supplies the overlay's pixel size, which serves as the viewport for both
    // the position calculation and the culling test.
    BoxWithConstraints(modifier = modifier) {
        val density = LocalDensity.current
        // The box sizes are converted to whole pixels so the offset arithmetic matches the 132 dp
        // width and the 52 dp badge; at density 2 they become 264 and 104 px.
        val markerWidth = with(density) { 132.dp.roundToPx() }
        val markerHeight = with(density) { 52.dp.roundToPx() }
        val viewportWidth = constraints.maxWidth
        val viewportHeight = constraints.maxHeight
        // Each marker is positioned on its own, so an empty list draws nothing.
        markers.forEach { marker ->
            val (screenCenterX, screenCenterY) = seedMapMarkerScreenPosition(
                markerX = marker.x,
                markerZ = marker.z,
                centerX = centerX,
                centerZ = centerZ,
                blocksPerPixel = blocksPerPixel,
                viewportWidth = viewportWidth,
                viewportHeight = viewportHeight,
            )
            // A margin of half the 132 dp box (which also covers the half badge and the label
            // below it) keeps markers just past an edge drawn so their badges slide out rather
            // than pop out. Markers farther away create no composables at all.
            val margin = markerWidth / 2f
            // For example, with a 1080 px wide viewport and a 264 px box, the margin is 132, so x
            // values from -132 to 1212 are kept.
            if (
                screenCenterX in -margin..(viewportWidth + margin) &&
                screenCenterY in -margin..(viewportHeight + margin)
            ) {
                Column(
                    modifier = Modifier
                        .offset {
                            // Half the box width and half the badge height are subtracted so that
                            // the badge, not the whole column, is centred on the point; a point at
                            // (500, 300) with 264 by 104 px gives an offset of (368, 248).
                            IntOffset(
                                x = (screenCenterX - markerWidth / 2f).roundToInt(),
                                y = (screenCenterY - markerHeight / 2f).roundToInt(),
                            )
                        }
                        .width(132.dp)
                        .clickable { onMarkerClick(marker) },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Only a marker whose id equals selectedMarkerId is highlighted; a null
                    // selectedMarkerId highlights none.
                    val selected = selectedMarkerId == marker.id
                    Surface(
                        modifier = Modifier.size(52.dp),
                        shape = RoundedCornerShape(12.dp),
                        color = if (selected) NavigationBlue.copy(alpha = 0.10f) else Color.Transparent,
                        shadowElevation = if (selected) 5.dp else 0.dp,
                        border = if (selected) BorderStroke(2.dp, NavigationBlue) else null,
                    ) {
                        SeedMapSavedMarkerSurfaceContent(marker = marker, selected = selected)
                    }
                    // The first line is the localized label; the second is the author, or a
                    // localized fallback when the name is blank, followed by the coordinates.
                    val coordinateText = "${localizedMarkerLabel(marker.label)}\n${marker.authorDisplayName.ifBlank { saText("Local user", "本地用户") }} · X ${marker.x} · Z ${marker.z}"
                    val coordinateTextStyle = TextStyle(
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 12.sp,
                    )
                    // Both Text layers share the same string and centring so the fill lands
                    // exactly over the outline, and maxLines of 3 lets one line wrap within 132
                    // dp.
                    Box(contentAlignment = Alignment.Center) {
                        // Outline drawn beneath the filled text so the label stays readable on any terrain
                        Text(
                            text = coordinateText,
                            style = coordinateTextStyle.copy(
                                color = Color(0xFF142029),
                                drawStyle = Stroke(width = 5f),
                            ),
                            maxLines = 3,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // This fill layer repeats the size, weight and line height as separate
                        // arguments instead of using coordinateTextStyle, so a change to one
                        // layer's metrics must be made in the other as well to keep them aligned.
                        Text(
                            text = coordinateText,
                            color = Color(0xFFF7F3E8),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 12.sp,
                            maxLines = 3,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}

/** The marker's own waypoint icon in its own colours, drawn larger while selected. */
@Composable
private fun SeedMapSavedMarkerSurfaceContent(marker: SavedCoordinate, selected: Boolean) {
    // The icon is centred in the fixed 52 dp surface, so growing from 34 to 38 dp on selection
    // does not shift the badge.
    Box(contentAlignment = Alignment.Center) {
        SvgIcon(
            assetName = markerIcon(marker.icon),
            contentDescription = localizedMarkerLabel(marker.label),
            size = if (selected) 38.dp else 34.dp,
            keepColors = true,
        )
    }
}
