/*
 * Mirrors realtime client callbacks into Compose state. Connection updates are copied into the
 * realtime state, delivery results may clear route state and always show a toast, and reconnect
 * requests grow the retry delay and bump a generation counter.
 */
package com.elmeto.seedatlas.ui.screen

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.elmeto.seedatlas.data.SeedAtlasMinecraftRealtimeClient
import com.elmeto.seedatlas.data.SeedAtlasMinecraftRealtimeState
import com.elmeto.seedatlas.data.SeedAtlasRouteVariant
import com.elmeto.seedatlas.i18n.saText

internal class SeedMapToolRealtimeListener(
    private val minecraftRealtimeState: MutableState<SeedAtlasMinecraftRealtimeState>,
    private val minecraftReconnectDelay: MutableLongState,
    private val context: Context,
    private val routeSelection: MutableState<SeedMapRouteSelection?>,
    private val navigationRoutes: MutableState<List<SeedAtlasRouteVariant>>,
    private val routePickingDestination: MutableState<Boolean>,
    private val realtimeEnabled: Boolean,
    private val appStarted: MutableState<Boolean>,
    private val onlineAuthenticated: MutableState<Boolean>,
    private val minecraftReconnectGeneration: MutableIntState,
) : SeedAtlasMinecraftRealtimeClient.Listener {
    override fun onStateChanged(state: SeedAtlasMinecraftRealtimeState) {
        minecraftRealtimeState.value = state
        // A connection resets the backoff to its 2-second base, so the next reconnect request sets
        // it to 4 seconds.
        if (state.connected) minecraftReconnectDelay.longValue = 2_000L
    }

    override fun onNavigationDelivery(success: Boolean, stopped: Boolean, code: String) {
        // Only a confirmed stop clears the selection, routes and destination picking; a plain
        // successful send keeps them.
        if (success && stopped) {
            routeSelection.value = null
            navigationRoutes.value = emptyList()
            routePickingDestination.value = false
        }
        // The stop case must come before the plain success case, because both have success set to
        // true.
        val message = when {
            success && stopped -> saText("Stopped in-game navigation", "已停止游戏内导航")
            success -> saText("Route sent to Minecraft", "路线已发送到 Minecraft")
            code == "device_offline" -> saText("Minecraft is offline", "Minecraft 当前不在线")
            code == "world_mismatch" -> saText("The app map does not match the game world", "App 地图与游戏世界不一致")
            code == "rate_limited" -> saText("Send requests are too frequent. Try again shortly.", "发送过于频繁，请稍后再试。")
            else -> saText("The route could not be sent", "路线暂时无法发送")
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    override fun onReconnectRequested() {
        // Requests are ignored unless realtime is enabled, the app has started and the user is
        // authenticated online, leaving delay and generation unchanged. Starting from 2000 ms, the
        // delay goes 4000, 8000, 16000, then 32000 is capped to 30000.
        if (!realtimeEnabled || !appStarted.value || !onlineAuthenticated.value) return
        // Exponential backoff, capped at 30 seconds
        minecraftReconnectDelay.longValue =
            (minecraftReconnectDelay.longValue * 2)
                .coerceAtMost(30_000L)
        // The generation changes on every accepted request, even once the delay stays at the cap.
        minecraftReconnectGeneration.intValue =
            minecraftReconnectGeneration.intValue + 1
    }
}
