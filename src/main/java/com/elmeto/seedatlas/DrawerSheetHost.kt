/*
 * Builds the navigation drawer sheet and connects each drawer callback to state held outside it.
 * The class keeps no state of its own: the drawer, language, online destination, privacy flag,
 * pending map action and update-check flag are all passed in, so any change a callback makes is
 * seen by everything else that reads them. Map entries go through openMapAction with a
 * SeedMapExternalAction, or null for the plain map. The online and privacy entries call
 * closeDrawer first.
 */
package com.elmeto.seedatlas

import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elmeto.seedatlas.data.SeedAtlasApiClient
import com.elmeto.seedatlas.i18n.SeedAtlasLanguageState
import com.elmeto.seedatlas.i18n.setSeedAtlasLanguage
import com.elmeto.seedatlas.ui.screen.SeedAtlasNavigationDrawer
import com.elmeto.seedatlas.ui.screen.SeedAtlasOnlineDestination
import com.elmeto.seedatlas.ui.screen.SeedMapExternalAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DrawerSheetHost(
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val activity: MainActivity,
    private val onlineDestination: MutableState<SeedAtlasOnlineDestination?>,
    private val showPrivacy: MutableState<Boolean>,
    private val isGooglePlay: Boolean,
    private val checkingForUpdates: MutableState<Boolean>,
    private val updateClient: SeedAtlasApiClient,
    private val languageState: MutableState<SeedAtlasLanguageState>,
    private val pendingMapAction: MutableState<SeedMapExternalAction?>,
) {
    @Composable
    fun Content() {
        // Reading the state during composition ties this composable to it, so a language change
        // recomposes the drawer with the new selection.
        val languagePreference = languageState.value.preference
        ModalDrawerSheet(
            modifier = Modifier.widthIn(max = 326.dp),
        ) {
            // The privacy and online handlers each clear the other's state, so the two are never
            // left set together after a drawer tap.
            SeedAtlasNavigationDrawer(
                selectedLanguagePreference = languagePreference,
                onClose = {
                    closeDrawer(scope, drawerState)
                },
                onOpenMap = {
                    openMapAction(scope, drawerState, pendingMapAction, null)
                },
                onOpenSaved = {
                    openMapAction(scope, drawerState, pendingMapAction, SeedMapExternalAction.SavedAtlas)
                },
                onOpenSeedFinder = {
                    openMapAction(scope, drawerState, pendingMapAction, SeedMapExternalAction.SeedFinder)
                },
                onOpenSettings = {
                    openMapAction(scope, drawerState, pendingMapAction, SeedMapExternalAction.Settings)
                },
                onOpenNavigation = {
                    openMapAction(scope, drawerState, pendingMapAction, SeedMapExternalAction.Navigation)
                },
                onLanguageChange = { preference ->
                    if (preference != languageState.value.preference) {
                        // Picking the current preference again does nothing. Otherwise the value
                        // returned by setSeedAtlasLanguage replaces the whole language state.
                        languageState.value = setSeedAtlasLanguage(activity, preference)
                    }
                },
                onPrivacyPolicy = {
                    closeDrawer(scope, drawerState)
                    onlineDestination.value = null
                    showPrivacy.value = true
                },
                onOpenOnline = { destination ->
                    closeDrawer(scope, drawerState)
                    showPrivacy.value = false
                    onlineDestination.value = destination
                },
                updateInProgress = checkingForUpdates.value,
                showUpdateCheck = !isGooglePlay,
                onCheckForUpdates = {
                    if (!checkingForUpdates.value) {
                        // The flag is raised before the launch, so repeated taps fall through the
                        // guard above and start no second check until the flag is cleared.
                        checkingForUpdates.value = true
                        scope.launch {
                            // The same flag is handed over, so clearing it is left to
                            // updateCheckEffect, and until then the drawer shows the update as in
                            // progress.
                            updateCheckEffect(
                                updateClient = updateClient,
                                activity = activity,
                                scope = scope,
                                drawerState = drawerState,
                                checkingForUpdates = checkingForUpdates,
                            )
                        }
                    }
                },
            )
        }
    }
}
