/*
 * Renders whichever root overlay is active above the map: nothing, the privacy policy, the QR
 * scanner or the online workspace. Each overlay closes itself by writing to the shared
 * MutableState that made it visible. The scanner and online screens also put an OpenWorld action
 * into pendingMapAction, which SeedMapToolContent forwards to the map screen. The overlay is
 * chosen by the caller, and this class only turns it into UI and wires the close and open-map
 * callbacks.
 */
package com.elmeto.seedatlas

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.elmeto.seedatlas.billing.GooglePlayBillingGateway
import com.elmeto.seedatlas.data.SeedAtlasQrTarget
import com.elmeto.seedatlas.ui.screen.OnlineWorkspaceScreen
import com.elmeto.seedatlas.ui.screen.PrivacyPolicyScreen
import com.elmeto.seedatlas.ui.screen.SeedAtlasMapLink
import com.elmeto.seedatlas.ui.screen.SeedAtlasOnlineDestination
import com.elmeto.seedatlas.ui.screen.SeedMapExternalAction
import com.elmeto.seedatlas.ui.screen.SeedQrScannerScreen

internal class RootOverlayContent(
    private val showPrivacy: MutableState<Boolean>,
    private val showScanner: MutableState<Boolean>,
    private val googlePlayBilling: GooglePlayBillingGateway?,
    private val onlineDestination: MutableState<SeedAtlasOnlineDestination?>,
    private val pendingMapAction: MutableState<SeedMapExternalAction?>,
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, overlay: SeedAtlasRootOverlay?) {
        when (overlay) {
            // When no overlay is shown, an empty full-size box keeps the slot filling the screen.
            null -> Box(Modifier.fillMaxSize())
            SeedAtlasRootOverlay.Privacy -> {
                // The lambda is remembered per state holder so recompositions reuse it, and it
                // serves both system back and the screen's own back button.
                val closePrivacy = remember(showPrivacy) { { showPrivacy.value = false } }
                BackHandler(onBack = closePrivacy)
                PrivacyPolicyScreen(onBack = closePrivacy)
            }
            SeedAtlasRootOverlay.Scanner -> {
                val closeScanner = remember(showScanner) { { showScanner.value = false } }
                BackHandler(onBack = closeScanner)
                SeedQrScannerScreen(
                    onClose = closeScanner,
                    onTargetScanned = remember(showScanner) {
                        { target: SeedAtlasQrTarget ->
                            pendingMapAction.value = SeedMapExternalAction.OpenWorld(
                                seed = target.seed,
                                edition = target.edition,
                                version = target.version,
                                dimension = target.dimension,
                                x = target.x,
                                z = target.z,
                            )
                            // The action is stored first, then the scanner is hidden, both within
                            // the same callback.
                            showScanner.value = false
                        }
                    },
                )
            }
            is SeedAtlasRootOverlay.Online -> {
                val destination = overlay.destination
                // Setting the destination to null is what closes the online overlay, and unlike
                // the other two overlays no BackHandler is registered here.
                val closeOnline = remember(onlineDestination) { { onlineDestination.value = null } }
                OnlineWorkspaceScreen(
                    destination = destination,
                    googlePlayBilling = googlePlayBilling,
                    onBack = closeOnline,
                    onOpenMap = remember(onlineDestination) {
                        { link: SeedAtlasMapLink ->
                            pendingMapAction.value = SeedMapExternalAction.OpenWorld(
                                seed = link.seed,
                                edition = link.edition,
                                version = link.version,
                                dimension = link.dimension,
                                x = link.x,
                                z = link.z,
                            )
                            // As with the scanner, the map action is set before the overlay is
                            // dismissed.
                            onlineDestination.value = null
                        }
                    },
                )
            }
        }
    }
}
