package com.elmeto.seedatlas.ui.screen

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elmeto.seedatlas.R
import com.elmeto.seedatlas.data.SEED_MAP_STRUCTURES
import com.elmeto.seedatlas.data.SeedMapPoint
import com.elmeto.seedatlas.i18n.saText
import kotlin.math.roundToInt

/** Point type of a community seed among the relief's structure points. */
internal const val COMMUNITY_SEED_POINT_TYPE = -39000

/**
 * The picture of each point type: the structures' own, and for the spawn (-1) and strongholds
 * (-2), which have none, the Overworld and End dimension pictures.
 */
internal fun seedMapPointAsset(type: Int): String? = when (type) {
    -1 -> "grass.png"
    -2 -> "endstone.png"
    else -> SEED_MAP_STRUCTURES.firstOrNull { it.value == type }?.imageAsset
}

internal fun seedMapPointName(type: Int): String = when (type) {
    -1 -> saText("Spawn")
    -2 -> saText("Stronghold", "要塞")
    else -> SEED_MAP_STRUCTURES.firstOrNull { it.value == type }?.label.orEmpty()
}

/**
 * Every point picture decoded once, by point type, with the community seed flag; a picture that
 * cannot be read is left out.
 */
internal fun seedMapPointImages(context: Context): Map<Int, ImageBitmap> =
    (SEED_MAP_STRUCTURES.map { it.value } + listOf(-1, -2)).mapNotNull { type ->
        seedMapPointAsset(type)?.let { seedMapAssetBitmap(context, it) }?.let { type to it }
    }.toMap() + listOfNotNull(
        BitmapFactory.decodeResource(context.resources, R.drawable.seed_map_location_flag)?.let { COMMUNITY_SEED_POINT_TYPE to it.asImageBitmap() },
    )

/**
 * Structure pictures at their positions on the flat map, each labelled with its X/Z when
 * showCoordinates is on. Points more than 32 px outside the view create no composables.
 */
@Composable
internal fun SeedMapStructureOverlay(
    points: List<SeedMapPoint>,
    images: Map<Int, ImageBitmap>,
    centerX: Int,
    centerZ: Int,
    blocksPerPixel: Float,
    showCoordinates: Boolean,
    selectedPoint: SeedMapPoint?,
    onPointClick: (SeedMapPoint) -> Unit,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(modifier) {
        val density = LocalDensity.current
        // Must match width(96.dp) and size(26.dp) below so the picture's centre sits on the point.
        val labelWidth = with(density) { 96.dp.roundToPx() }
        val iconSize = with(density) { 26.dp.roundToPx() }
        points.forEach { point ->
            val image = images[point.type] ?: return@forEach
            val (screenX, screenY) = seedMapMarkerScreenPosition(
                point.x, point.z, centerX, centerZ, blocksPerPixel, constraints.maxWidth, constraints.maxHeight,
            )
            if (screenX in -32f..constraints.maxWidth + 32f && screenY in -32f..constraints.maxHeight + 32f) {
                Column(
                    Modifier
                        .offset { IntOffset((screenX - labelWidth / 2f).roundToInt(), (screenY - iconSize / 2f).roundToInt()) }
                        .width(96.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    val selected = point == selectedPoint
                    Surface(
                        onClick = { onPointClick(point) },
                        modifier = Modifier.size(26.dp),
                        shape = RoundedCornerShape(6.dp),
                        color = Color.White.copy(alpha = 0.85f),
                        border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) NavigationBlue else Color(0xFF172033)),
                    ) {
                        Image(image, seedMapPointName(point.type), Modifier.padding(2.dp), filterQuality = FilterQuality.None)
                    }
                    if (showCoordinates) {
                        Text(
                            "X ${point.x} · Z ${point.z}",
                            Modifier.padding(top = 2.dp),
                            color = Color.White,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}

/** The tapped structure: its picture, name and coordinates. */
@Composable
internal fun SeedMapPointCard(point: SeedMapPoint, modifier: Modifier = Modifier, onClose: () -> Unit) {
    Surface(modifier, shape = RoundedCornerShape(16.dp), color = Color.White, shadowElevation = 5.dp) {
        Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            seedMapPointAsset(point.type)?.let { SeedMapAssetImage(it, null, Modifier.size(30.dp)) }
            Column(Modifier.weight(1f).padding(start = 10.dp)) {
                Text(seedMapPointName(point.type), fontWeight = FontWeight.ExtraBold, fontSize = 13.sp)
                Text("X ${point.x} · Z ${point.z}", color = NavigationMuted, fontSize = 11.sp)
            }
            IconButton(onClick = onClose) { Icon(Icons.Rounded.Close, contentDescription = saText("Close")) }
        }
    }
}
