/*
 * Defines the colours and marker styles for the seed map's navigation controls, and the bottom
 * sheet shown after a long press on a map point. The sheet takes a SelectedCoordinate and only
 * reports which action was picked, through one of its three action callbacks or onDismiss; it
 * changes no state itself. Its icons are drawn by MapPlaceIcon, which passes a tint through
 * LocalContentColor.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elmeto.seedatlas.data.biomeName
import com.elmeto.seedatlas.i18n.saText
import com.elmeto.seedatlas.ui.SvgIcon

/**
 * All colours are ARGB literals with alpha FF, so they are fully opaque.
 */
private val NavigationOrange = Color(0xFFF97316)
private val NavigationOrangeSoft = Color(0xFFFFE9DB)
internal val NavigationBlue = Color(0xFF2F6BFF)
private val NavigationText = Color(0xFF172033)
internal val NavigationMuted = Color(0xFF647084)
internal val NavigationBorder = Color(0xFFD7DDE8)
/**
 * Holds the same fourteen ids, in the same order, as the entries of MAP_MARKER_STYLES.
 */
private val MAP_MARKER_ICON_IDS = setOf(
    "camp", "goal", "checkpoint", "supply", "explore", "danger", "route",
    "scenic", "resource", "fishing", "build", "farm", "rest", "return",
)

internal val MAP_MARKER_STYLES: List<MarkerStyle>
    @Composable get() = listOf(
    MarkerStyle("camp", "waypoints/camp.svg", saText("Camp")),
    MarkerStyle("goal", "waypoints/goal.svg", saText("Goal")),
    MarkerStyle("checkpoint", "waypoints/checkpoint.svg", saText("Checkpoint")),
    MarkerStyle("supply", "waypoints/supply.svg", saText("Supply")),
    MarkerStyle("explore", "waypoints/explore.svg", saText("Explore")),
    MarkerStyle("danger", "waypoints/danger.svg", saText("Danger area")),
    MarkerStyle("route", "waypoints/route.svg", saText("Route node")),
    MarkerStyle("scenic", "waypoints/scenic.svg", saText("Scenic")),
    MarkerStyle("resource", "waypoints/resource.svg", saText("Resource")),
    MarkerStyle("fishing", "waypoints/fishing.svg", saText("Fishing")),
    MarkerStyle("build", "waypoints/build.svg", saText("Build plan")),
    MarkerStyle("farm", "waypoints/farm.svg", saText("Farm")),
    MarkerStyle("rest", "waypoints/rest.svg", saText("Rest")),
    MarkerStyle("return", "waypoints/return.svg", saText("Return")),
    )

/**
 * The button callbacks do not close the sheet themselves; a ModalBottomSheet stays shown for as
 * long as the caller keeps composing it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MapLongPressActionSheet(
    point: SelectedCoordinate,
    onAddMarker: () -> Unit,
    onNavigate: () -> Unit,
    onSetStart: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The fixed containerColor replaces the theme's sheet colour.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = Color(0xFFF8FAFD),
    ) {
        // navigationBarsPadding sits between the two paddings, so the 18.dp bottom gap is added on
        // top of the system navigation bar inset and the buttons stay clear of it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp)
                .navigationBarsPadding()
                .padding(bottom = 18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The coordinate line is built from point.x and point.z, so a point at x 120, z -45
            // reads "X 120 · Z -45".
            PlaceSheetHeader(
                "pin.svg",
                saText("Selected place"),
                "X ${point.x} · Z ${point.z}",
            )
            // Negative biome ids mean the biome is unknown
            Text(
                point.biomeId.takeIf { it >= 0 }?.let { biomeName(it) }
                    ?: saText("Map location"),
                color = NavigationMuted,
                fontSize = 12.sp,
            )
            // The full-width filled button marks navigation as the main action of the sheet.
            Button(
                onClick = onNavigate,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(15.dp),
            ) {
                // No tint is given here, so the icon takes the content colour that Button provides
                // for its content.
                MapPlaceIcon("flag", 18.dp)
                Spacer(Modifier.width(8.dp))
                Text(saText("Navigate to this place"), fontWeight = FontWeight.Black)
            }
            // Both buttons use weight(1f), so they split the row's width equally after the 10.dp
            // gap.
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedButton(
                    onClick = onAddMarker,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(15.dp),
                ) {
                    // The icon and the label share the same blue, so the icon matches the text of
                    // this outlined button.
                    MapPlaceIcon("waypoint", 17.dp, tint = Color(0xFF1257C5))
                    Spacer(Modifier.width(6.dp))
                    Text(saText("Add place"), color = Color(0xFF1257C5), fontWeight = FontWeight.Black)
                }
                OutlinedButton(
                    onClick = onSetStart,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(15.dp),
                ) {
                    // The flag icon from the Navigate button is reused here, in blue.
                    MapPlaceIcon("flag", 17.dp, tint = Color(0xFF1257C5))
                    Spacer(Modifier.width(6.dp))
                    Text(saText("Set start"), color = Color(0xFF1257C5), fontWeight = FontWeight.Black)
                }
            }
        }
    }
}

/** Draws icons/<name>.svg tinted with [tint], the surrounding content colour unless given. */
@Composable
private fun MapPlaceIcon(name: String, size: Dp, tint: Color = LocalContentColor.current) {
    // The tint is passed only as LocalContentColor for this scope, not as an argument to SvgIcon.
    CompositionLocalProvider(LocalContentColor provides tint) {
        SvgIcon(assetName = "$name.svg", contentDescription = null, size = size)
    }
}
