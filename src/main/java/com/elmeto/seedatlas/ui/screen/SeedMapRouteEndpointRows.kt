/*
 * Renders a route's two endpoints, start and destination, each as a colored dot followed by a
 * label and X/Z coordinates, next to a round swap button. RouteEndpoints builds one
 * RouteEndpointRow per endpoint from the selection and hands button clicks to the caller through
 * onClick.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SwapVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elmeto.seedatlas.i18n.saText

/**
 * Destination dot color; the start row uses NavigationBlue, so the two endpoints stay visually
 * distinct.
 */
private val NavigationOrange = Color(0xFFF97316)
private val NavigationText = Color(0xFF172033)

@Composable
private fun RouteEndpoints(
    selection: SeedMapRouteSelection,
    onClick: () -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives this column all width left after the fixed 38dp button, which pushes
        // the button to the row's right end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            RouteEndpointRow(NavigationBlue, saText("Start"), selection.start)
            RouteEndpointRow(NavigationOrange, saText("Destination"), selection.destination)
        }
        // The button swaps nothing itself; it only invokes onClick, so the caller must update the
        // selection.
        Surface(
            onClick = onClick,
            modifier = Modifier.size(38.dp),
            shape = CircleShape,
            color = Color(0xFFF2F5FA),
            contentColor = NavigationMuted,
        ) {
            Icon(Icons.Rounded.SwapVert, contentDescription = saText("Swap start and destination"), modifier = Modifier.size(18.dp))
        }
    }
}

@Composable
private fun RouteEndpointRow(
    color: Color,
    label: String,
    coordinate: SelectedCoordinate,
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Empty content: the surface draws only a 9dp dot in the endpoint's color.
        Surface(
            modifier = Modifier.size(9.dp),
            shape = CircleShape,
            color = color,
        ) {}
        // Coordinates are inserted through their own string form, with two spaces after the label,
        // e.g. "Start  X …".
        Text(
            text = "$label  X ${coordinate.x} · Z ${coordinate.z}",
            modifier = Modifier.padding(start = 8.dp),
            color = NavigationText,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
