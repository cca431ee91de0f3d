/*
 * Shows the active route as a card. A header gives the best travel time, distance and direction.
 * Below it come the two endpoints with a swap action, chips for route variants and travel modes,
 * and a panel that sends the route to a connected Minecraft client. The card owns no selection:
 * every chip and button only reports through a callback, and what appears selected comes back in
 * selectedVariantId, selectedModeIds and selectedMinecraftDeviceId. Estimates from
 * seedAtlasTravelEstimates are remembered until the variant or the chosen modes change, and this
 * file's private duration formatter turns the best one into compact text.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elmeto.seedatlas.data.SeedAtlasMinecraftRealtimeState
import com.elmeto.seedatlas.data.seedAtlasTravelEstimates
import com.elmeto.seedatlas.data.SeedAtlasRouteVariant
import com.elmeto.seedatlas.data.SeedAtlasTravelMode
import com.elmeto.seedatlas.i18n.saText
import com.elmeto.seedatlas.ui.SvgIcon
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Accent for the header icon tile, the start dot and the End action.
 */
private val NavigationOrange = Color(0xfff97316)

/**
 * Left end of the header's gradient, which fades through a paler tint to white.
 */
private val NavigationOrangeSoft = Color(0xffffe9db)

/**
 * Main text colour for the duration, the section title and the endpoint coordinates.
 */
private val NavigationText = Color(0xff172033)

/**
 * loading changes only the header text; chips and buttons stay usable while a route is being
 * calculated, and variants, modes and device state are drawn from whatever is passed in.
 */
@Composable
fun SeedMapNavigationCard(
    route: SeedMapRouteSelection,
    variants: List<SeedAtlasRouteVariant>,
    modes: List<SeedAtlasTravelMode>,
    selectedVariantId: String,
    selectedModeIds: Set<String>,
    loading: Boolean,
    minecraftRealtimeState: SeedAtlasMinecraftRealtimeState,
    selectedMinecraftDeviceId: String,
    onVariantChange: (String) -> Unit,
    onModeChange: (String) -> Unit,
    onSwap: () -> Unit,
    onMinecraftDeviceChange: (String) -> Unit,
    onSendToMinecraft: () -> Unit,
    onStopMinecraftNavigation: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // An empty variants list is replaced by variants built from the route itself for the chosen
    // modes. The result must not be empty, because the selection below falls back to first().
    val availableVariants = variants.ifEmpty { route.fallbackVariants(selectedModeIds) }
    // Without a matching id, the second variant is preferred, then the first.
    val selectedVariant = availableVariants.firstOrNull { it.id == selectedVariantId }
        ?: availableVariants.getOrElse(1) { availableVariants.first() }
    // Chosen modes keep the order of modes, not the iteration order of selectedModeIds.
    val selectedModeItems = modes.filter { selectedModeIds.contains(it.id) }
    // Keys compare by equality, so a fresh filtered list with the same modes does not trigger
    // recalculation. Estimates are recomputed only when the variant or the chosen modes change.
    val estimates = remember(selectedVariant, selectedModeItems) {
        seedAtlasTravelEstimates(selectedVariant, selectedModeItems)
    }
    // estimates must hold at least one entry, since first() throws on an empty list; the header
    // shows this first entry as the route time.
    val bestEstimate = estimates.first()
    // A fixed label printed beside the speed note; it does not follow the game versions reported
    // on the device chips.
    val sourceVersion = "JE 26.2 · BE 1.26.30.5"
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(24.dp),
        color = Color.White,
        shadowElevation = 9.dp,
        border = BorderStroke(1.dp, NavigationBorder),
    ) {
        // The header stays outside the scrolling body, so the time and the End action remain
        // visible while the body scrolls.
        Column {
            Row(
                modifier = Modifier
                    .background(
                        Brush.horizontalGradient(
                            listOf(NavigationOrangeSoft, Color(0xfffff7ed), Color.White),
                        ),
                    )
                    .fillMaxWidth()
                    .padding(horizontal = 13.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A 34 dp orange tile holding the send icon at the header's left.
                Surface(
                    modifier = Modifier.size(34.dp),
                    shape = RoundedCornerShape(11.dp),
                    color = NavigationOrange,
                    contentColor = Color.White,
                ) {
                    Box(contentAlignment = Alignment.Center) { SvgIcon(assetName = "send.svg", contentDescription = null, size = 18.dp) }
                }
                // weight(1f) gives the text column all the space between the icon tile and End, so
                // a long line wraps or truncates instead of pushing End off the card.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 9.dp),
                ) {
                    // While loading, the calculating text replaces the duration, but bestEstimate
                    // is still read and must exist.
                    Text(
                        text = if (loading) saText("Calculating terrain route…") else formatMapRouteDuration(bestEstimate.seconds),
                        color = NavigationText,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Black,
                    )
                    // Blocks are rounded to a whole number for display; roundToInt throws if the
                    // value is NaN.
                    Text("${selectedVariant.horizontalBlocks.roundToInt()} ${saText("blocks")} · ${selectedVariant.direction}", color = NavigationMuted, fontSize = 10.sp)
                    // Limited to one line with an ellipsis, so this note never adds height to the
                    // header.
                    Text("$sourceVersion · ${saText("base speeds", "官方基础速度")}", color = NavigationMuted, fontSize = 9.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // End only calls onClose; hiding the card is up to the caller.
                TextButton(onClick = onClose) { Text(saText("End"), color = NavigationOrange, fontWeight = FontWeight.Bold) }
            }
            // The body is capped at 300dp and scrolls vertically past that, so long chip and
            // device sections don't push the card off screen.
            Column(
                modifier = Modifier
                    .heightIn(max = 300.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 13.dp, vertical = 9.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                RouteEndpoints(selection = route, onSwap = onSwap)
                // Each chip row remembers its own scroll state, so scrolling the variants leaves
                // the mode and device rows where they were.
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Highlighting compares with selectedVariant rather than selectedVariantId, so
                    // when the id matches nothing the fallback variant still shows as selected.
                    // Tapping any chip reports that variant's id.
                    availableVariants.forEach { variant ->
                        val selected = variant.id == selectedVariant.id
                        FilterChip(
                            selected = selected,
                            onClick = { onVariantChange(variant.id) },
                            label = { Text(variant.name, fontSize = 11.sp) },
                            leadingIcon = { Box(Modifier.size(8.dp).clip(CircleShape).background(Color(variant.color))) },
                        )
                    }
                }
                HorizontalDivider(color = NavigationBorder.copy(alpha = 0.65f))
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Mode chips follow the order of modes. A chip is highlighted when its id is
                    // in selectedModeIds, and a tap only reports the id, so adding or removing it
                    // is up to the caller.
                    modes.forEach { mode ->
                        val selected = mode.id in selectedModeIds
                        FilterChip(
                            selected = selected,
                            onClick = { onModeChange(mode.id) },
                            label = { Text(mode.name, fontSize = 11.sp) },
                        )
                    }
                }
                HorizontalDivider(color = NavigationBorder.copy(alpha = 0.65f))
                // The Minecraft panel: a title with connection status, optional device chips, a
                // privacy note, and the send and stop actions.
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                        SvgIcon(assetName = "game-handle.svg", contentDescription = null, size = 17.dp)
                        Text(
                            saText("Minecraft navigation", "Minecraft 导航"),
                            modifier = Modifier
                                .padding(start = 7.dp)
                                .weight(1f),
                            color = NavigationText,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Black,
                        )
                        // connecting wins over everything else. "Online" needs a connection and at
                        // least one device, so a connection with no devices still reads "Offline".
                        Text(
                            when {
                                minecraftRealtimeState.connecting -> saText("Connecting…", "正在连接…")
                                // Green below is chosen by the same connected-and-has-devices test
                                // as this "Online" branch.
                                minecraftRealtimeState.connected && minecraftRealtimeState.devices.isNotEmpty() -> saText("Online", "在线")
                                else -> saText("Offline", "离线")
                            },
                            color = if (minecraftRealtimeState.connected && minecraftRealtimeState.devices.isNotEmpty()) Color(0xff2e7d32) else NavigationMuted,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    // The device chooser is hidden entirely when no devices are reported.
                    if (minecraftRealtimeState.devices.isNotEmpty()) {
                        Row(
                            modifier = Modifier.horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Chips are labelled only by game version, so two devices on the same
                            // version look alike; selection and the callback use deviceId.
                            minecraftRealtimeState.devices.forEach { device ->
                                FilterChip(
                                    selected = device.deviceId == selectedMinecraftDeviceId,
                                    onClick = { onMinecraftDeviceChange(device.deviceId) },
                                    label = { Text("${saText("Minecraft player")} · ${device.gameVersion}", fontSize = 11.sp) },
                                )
                            }
                        }
                    }
                    // A fixed notice, shown whether or not any device is connected.
                    Text(
                        saText(
                            "Live positions are relayed only while this map is open and are not stored.",
                            "实时位置仅在打开此地图时转发，不会保存。",
                        ),
                        color = NavigationMuted,
                        fontSize = 9.sp,
                        lineHeight = 13.sp,
                    )
                    // Both actions need a connection and a non-blank device id. The id is not
                    // checked against the current device list, so a device that has gone away can
                    // stay selected.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // onSendToMinecraft and onStopMinecraftNavigation take no arguments, so
                        // the caller supplies the route and the selected device; the two buttons
                        // split the row evenly through weight(1f).
                        Button(
                            onClick = onSendToMinecraft,
                            modifier = Modifier.weight(1f),
                            enabled = minecraftRealtimeState.connected && selectedMinecraftDeviceId.isNotBlank(),
                        ) { Text(saText("Send to game")) }
                        OutlinedButton(
                            onClick = onStopMinecraftNavigation,
                            modifier = Modifier.weight(1f),
                            enabled = minecraftRealtimeState.connected && selectedMinecraftDeviceId.isNotBlank(),
                        ) { Text(saText("Stop")) }
                    }
                }
            }
        }
    }
}

/**
 * Draws the start above the destination, with connecting marks on the left and a Swap action on
 * the right. Swap only reports through onSwap, so the new order appears once the caller passes a
 * swapped selection.
 */
@Composable
private fun RouteEndpoints(
    selection: SeedMapRouteSelection,
    onSwap: () -> Unit,
) {
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.padding(top = 4.dp)) {
            // The dot, three dashes and target mark sit beside origin and destination in the same
            // top-to-bottom order as the text column.
            Box(Modifier.size(5.dp).clip(CircleShape).background(NavigationOrange))
            // Three 1 by 5 dp dashes form the line between the start dot and the destination mark.
            repeat(3) { Box(Modifier.size(width = 1.dp, height = 5.dp).background(Color(0xff7e8ea6))) }
            // The destination mark is a text glyph, so its size follows the 13 sp font rather than
            // a dp box.
            Text("◎", color = Color(0xff17a398), fontSize = 13.sp, fontWeight = FontWeight.Black)
        }
        Column(verticalArrangement = Arrangement.spacedBy(7.dp), modifier = Modifier.weight(1f)) {
            RouteEndpointText(selection.start)
            // A 1 dp line separates the start and destination coordinates.
            Box(Modifier.fillMaxWidth().height(1.dp).background(NavigationBorder.copy(alpha = 0.5f)))
            RouteEndpointText(selection.destination)
        }
        // The row aligns to the top, so the swap button is centred on its own to sit between the
        // two endpoints.
        TextButton(onClick = onSwap, modifier = Modifier.align(Alignment.CenterVertically)) { Text(saText("Swap"), color = NavigationMuted, fontSize = 11.sp) }
    }
}

/** An endpoint's block coordinates; the marks beside it tell start from destination. */
@Composable
private fun RouteEndpointText(coordinate: SelectedCoordinate) {
    Text("X ${coordinate.x} · Z ${coordinate.z}", color = NavigationText, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * When scrollable, chips keep their natural width and overflow into a horizontal scroll. Otherwise
 * the row spans the full width and any overflow is not reachable.
 */
@Composable
private fun MapFilterRow(
    scrollable: Boolean,
    content: @Composable RowScope.() -> Unit,
) {
    // Each branch builds its own Row, so the scroll state remembered in the scrollable branch is
    // dropped when scrollable turns false, and scrolling restarts at the left edge if it turns
    // back.
    if (scrollable) {
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
            content = content,
        )
    } else {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
            content = content,
        )
    }
}

/**
 * Rounds to whole seconds and clamps to at least 1, so zero or negative input shows "1s". Seconds
 * are dropped once an hour is reached. For example, 3725.4 gives "1h 02m", 125 gives "2m 05s" and
 * 0.3 gives "1s". roundToInt throws on NaN.
 */
private fun formatMapRouteDuration(seconds: Double): String {
    val totalSeconds = max(1, seconds.roundToInt())
    // Integer division and remainders split the total: 125 seconds gives 0 hours, 2 minutes and 5
    // seconds.
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val remainingSeconds = totalSeconds % 60
    return when {
        // Minutes and seconds are zero-padded only when a larger unit leads, so 65 gives "1m 05s"
        // while 5 gives "5s".
        hours > 0 -> "${hours}h ${minutes.toString().padStart(2, '0')}m"
        minutes > 0 -> "${minutes}m ${remainingSeconds.toString().padStart(2, '0')}s"
        else -> "${remainingSeconds}s"
    }
}
