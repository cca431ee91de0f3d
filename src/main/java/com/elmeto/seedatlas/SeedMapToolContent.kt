/*
 * Builds what the map tool screen needs from shared root state. That is whether any overlay covers
 * it, how to open the drawer, how to open the scanner, and a one-shot map action together with its
 * consumed callback.
 */
package com.elmeto.seedatlas

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.elmeto.seedatlas.ui.screen.SeedAtlasOnlineDestination
import com.elmeto.seedatlas.ui.screen.SeedMapExternalAction
import com.elmeto.seedatlas.ui.screen.SeedMapToolScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SeedMapToolContent(
    private val activeOverlay: SeedAtlasRootOverlay?,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val showPrivacy: MutableState<Boolean>,
    private val onlineDestination: MutableState<SeedAtlasOnlineDestination?>,
    private val showScanner: MutableState<Boolean>,
    private val pendingMapAction: MutableState<SeedMapExternalAction?>,
) {
    @Composable
    operator fun invoke() {
        // True only when no root overlay is active.
        val overlayHidden = activeOverlay == null
        // DrawerState.open suspends, so it runs in a coroutine launched on the supplied scope.
        val onOpenDrawer: () -> Unit = remember(scope, drawerState) { { scope.launch { drawerState.open() } } }
        // 打开扫码页前关闭其他覆盖层
        val onOpenScanner =
            remember(showPrivacy, onlineDestination, showScanner) {
                {
                    showPrivacy.value = false
                    onlineDestination.value = null
                    showScanner.value = true
                }
            }
        // Reading the value here makes this composable recompose whenever an action is set or
        // cleared.
        val pendingAction = pendingMapAction.value
        // Resetting to null after the screen handles the action stops it from being passed to the
        // screen again.
        val onPendingActionConsumed = remember { { pendingMapAction.value = null } }
        SeedMapToolScreen(
            overlayHidden,
            onOpenDrawer,
            onOpenScanner,
            pendingAction,
            onPendingActionConsumed,
        )
    }
}
