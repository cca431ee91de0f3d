/*
 * Builds the app's root screen: a modal drawer over the map tool, a layer above them that animates
 * between overlays, and a store update dialog on top. The MutableState objects created here are
 * handed to the drawer host, the map content and the overlay content, and those change them.
 * rootOverlay reduces the three overlay flags to a single choice. That choice turns the drawer's
 * swipe gestures on or off and is the target of the AnimatedContent. Two effects tie outside work
 * to this composition: one starts the store update check and the other releases the billing
 * gateway.
 */
package com.elmeto.seedatlas

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import com.elmeto.seedatlas.billing.createGooglePlayBillingGateway
import com.elmeto.seedatlas.data.SeedAtlasApiClient
import com.elmeto.seedatlas.i18n.SeedAtlasLanguageState
import com.elmeto.seedatlas.i18n.saText
import com.elmeto.seedatlas.ui.SeedAtlasMotionDirection
import com.elmeto.seedatlas.ui.seedAtlasContentTransform
import com.elmeto.seedatlas.ui.screen.SeedAtlasOnlineDestination
import com.elmeto.seedatlas.ui.screen.SeedMapExternalAction
import com.elmeto.seedatlas.update.SeedAtlasStoreUpdateChecker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Root content of MainActivity, called inside setContent. The language passed in is only the
 * starting value; later choices live in state below.
 */
@Composable
internal fun SeedAtlasContent(
    activity: MainActivity,
    initialLanguage: SeedAtlasLanguageState,
) {
    // Shared by the back handler, the drawer and the map content. Opening and closing are suspend
    // animations, so every caller runs them through scope.
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // Bound to this composition, so a drawer animation launched from a click callback is cancelled
    // if this content leaves.
    val scope = rememberCoroutineScope()
    // Remembered once per composition. The application context keeps these objects from
    // holding the activity.
    val apiClient = remember { SeedAtlasApiClient(activity.applicationContext) }
    val updateChecker = remember { SeedAtlasStoreUpdateChecker(activity.applicationContext) }
    // Takes the activity itself, unlike the two clients above. Because remember keeps one
    // instance, the DisposableEffect below sees a stable key and releases it only once.
    val googlePlayBilling = remember { createGooglePlayBillingGateway(activity, apiClient) }
    // Compared against a build-time constant, so the value is fixed for a given build. Any other
    // channel gives false, and that false reaches the update check and the drawer.
    val isGooglePlay = BuildConfig.DISTRIBUTION_CHANNEL == "google_play"
    // Saveable flags survive configuration changes, so an open overlay or dialog comes back
    // after rotation.
    val showPrivacy = rememberSaveable { mutableStateOf(false) }
    val showScanner = rememberSaveable { mutableStateOf(false) }
    val showStoreUpdatePrompt = rememberSaveable { mutableStateOf(false) }
    // rememberSaveable stores this in a Bundle, so SeedAtlasOnlineDestination must be a type
    // the default saver accepts.
    val onlineDestination = rememberSaveable { mutableStateOf<SeedAtlasOnlineDestination?>(null) }
    // Plain remember, so these reset to null and initialLanguage when the activity is
    // recreated.
    val pendingMapAction = remember { mutableStateOf<SeedMapExternalAction?>(null) }
    val languageState = remember { mutableStateOf(initialLanguage) }
    val checkingForUpdates = remember { mutableStateOf(false) }

    // The key never changes within a build, so this runs once when first composed. It receives
    // showStoreUpdatePrompt, which is the flag the dialog at the bottom reads.
    LaunchedEffect(isGooglePlay) {
        storeUpdateCheckEffect(isGooglePlay, updateChecker, showStoreUpdatePrompt)
    }
    // Keyed on the gateway, so the old instance is released when it changes or this content
    // leaves composition.
    DisposableEffect(googlePlayBilling) {
        BillingDisposer(googlePlayBilling)
    }

    // Recomputed on every recomposition from the current flags. For example, a set destination
    // together with showScanner true gives Online, and the drawer's gestures and the animation
    // below both follow it.
    val activeOverlay = rootOverlay(onlineDestination.value, showScanner.value, showPrivacy.value)

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = androidx.compose.ui.Alignment.TopStart,
    ) {
        // Composed before the overlays, so back handlers registered later by the overlays take
        // precedence. It is off while the privacy notice is up, leaving back to that overlay.
        BackHandler(enabled = drawerState.isOpen && !showPrivacy.value) {
            // close() is a suspend animation, so it has to be launched; the callback cannot wait
            // for it.
            scope.launch { drawerState.close() }
        }
        // Edge swipes are off while an overlay covers the map, so the drawer cannot be pulled
        // open behind it.
        ModalNavigationDrawer(
            drawerState = drawerState,
            gesturesEnabled = activeOverlay == null,
            drawerContent = {
                DrawerSheetHost(
                    scope,
                    drawerState,
                    activity,
                    onlineDestination,
                    showPrivacy,
                    isGooglePlay,
                    checkingForUpdates,
                    apiClient,
                    languageState,
                    pendingMapAction,
                ).Content()
            },
            content = {
                SeedMapToolContent(
                    activeOverlay,
                    scope,
                    drawerState,
                    showPrivacy,
                    onlineDestination,
                    showScanner,
                    pendingMapAction,
                )()
            },
        )

        // Moving from map to overlay animates Forward and back to map animates Backward.
        // Switching between overlays uses Replace. Every Online destination shares the key
        // "online", so a change of destination updates content in place without a transition.
        AnimatedContent(
            targetState = activeOverlay,
            transitionSpec = {
                val direction = when {
                    // Map to scanner goes from null to Scanner and gives Forward. Scanner to
                    // privacy goes from non-null to non-null and gives Replace.
                    initialState == null && targetState != null -> SeedAtlasMotionDirection.Forward
                    initialState != null && targetState == null -> SeedAtlasMotionDirection.Backward
                    else -> SeedAtlasMotionDirection.Replace
                }
                seedAtlasContentTransform(direction)
            },
            contentKey = { overlay ->
                when (overlay) {
                    is SeedAtlasRootOverlay.Online -> "online"
                    SeedAtlasRootOverlay.Scanner -> "scanner"
                    SeedAtlasRootOverlay.Privacy -> "privacy"
                    null -> "map"
                }
            },
            label = "seed-atlas-root-overlay",
        ) { overlay ->
            RootOverlayContent(
                showPrivacy,
                showScanner,
                googlePlayBilling,
                onlineDestination,
                pendingMapAction,
            )(this, overlay)
        }
    }

    // Placed outside the Box so the dialog shows above the drawer and any overlay.
    if (showStoreUpdatePrompt.value) {
        // Tapping outside clears the flag, and both buttons receive the same flag, so every way
        // out hides the dialog.
        AlertDialog(
            onDismissRequest = { showStoreUpdatePrompt.value = false },
            title = {
                Text(saText("Update available"))
            },
            text = {
                Text(saText("A newer version is available on Google Play."))
            },
            confirmButton = {
                StoreUpdateConfirmButton(showStoreUpdatePrompt, activity)()
            },
            dismissButton = {
                StoreUpdateDismissButton(showStoreUpdatePrompt)()
            },
        )
    }
}

// The drawer close is launched; the action is applied right away.
internal fun openMapAction(
    scope: CoroutineScope,
    drawerState: DrawerState,
    pendingMapAction: MutableState<SeedMapExternalAction?>,
    action: SeedMapExternalAction?,
) {
    // The close animation only starts here, so the map content can see the new action while the
    // drawer is still sliding shut.
    closeDrawer(scope, drawerState)
    pendingMapAction.value = action
}

// Only one overlay shows at a time, by priority: online, then scanner, then privacy. A lower flag
// left true reappears once the higher one clears.
internal fun rootOverlay(
    onlineDestination: SeedAtlasOnlineDestination?,
    showScanner: Boolean,
    showPrivacy: Boolean,
): SeedAtlasRootOverlay? = when {
    // With a destination set and showScanner true, this gives Online. Clearing the destination
    // then yields Scanner without touching showScanner.
    onlineDestination != null -> SeedAtlasRootOverlay.Online(onlineDestination)
    showScanner -> SeedAtlasRootOverlay.Scanner
    showPrivacy -> SeedAtlasRootOverlay.Privacy
    else -> null
}
