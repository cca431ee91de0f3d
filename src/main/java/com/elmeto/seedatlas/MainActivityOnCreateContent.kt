package com.elmeto.seedatlas

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elmeto.seedatlas.billing.GooglePlayBillingGateway
import com.elmeto.seedatlas.data.SeedAtlasApiClient
import com.elmeto.seedatlas.i18n.SeedAtlasLanguageState
import com.elmeto.seedatlas.i18n.saText
import com.elmeto.seedatlas.ui.SeedAtlasMotionDirection
import com.elmeto.seedatlas.ui.seedAtlasContentTransform
import com.elmeto.seedatlas.ui.screen.SeedAtlasOnlineDestination
import com.elmeto.seedatlas.ui.screen.SeedMapExternalAction
import com.elmeto.seedatlas.update.SeedAtlasStoreUpdateChecker
import kotlinx.coroutines.launch

/**
 * Root content of MainActivity, handed to setContent as a plain composable function. The language
 * passed in is only the starting value; later choices live in state below.
 */
private class MainActivityOnCreateContent(
    private val activity: MainActivity,
    private val initialLanguage: SeedAtlasLanguageState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val drawerState = rememberDrawerState(DrawerValue.Closed)
        val scope = rememberCoroutineScope()
        // Remembered once per composition. The application context keeps these objects from
        // holding the activity.
        val apiClient = remember { SeedAtlasApiClient(activity.applicationContext) }
        val updateChecker = remember { SeedAtlasStoreUpdateChecker(activity.applicationContext) }
        val billingGateway = remember<GooglePlayBillingGateway?> { null }
        // Saveable flags survive configuration changes, so an open overlay or dialog comes back
        // after rotation.
        var showPrivacyNotice by rememberSaveable { mutableStateOf(false) }
        var showDebugBatchScanner by rememberSaveable { mutableStateOf(false) }
        var showDebugGtfsTool by rememberSaveable { mutableStateOf(false) }
        var showUpdateDialog by rememberSaveable { mutableStateOf(false) }
        // rememberSaveable stores this in a Bundle, so SeedAtlasOnlineDestination must be a type
        // the default saver accepts.
        var onlineDestination by rememberSaveable { mutableStateOf<SeedAtlasOnlineDestination?>(null) }
        // Plain remember, so these reset to null and initialLanguage when the activity is
        // recreated.
        var mapExternalAction by remember { mutableStateOf<SeedMapExternalAction?>(null) }
        var appLanguage by remember { mutableStateOf(initialLanguage) }

        // drawerState.close() suspends, so it runs in the composition's coroutine scope.
        fun closeDrawer() {
            scope.launch { drawerState.close() }
        }

        // The drawer close is launched; the action is applied right away.
        fun openMapAction(action: SeedMapExternalAction) {
            closeDrawer()
            mapExternalAction = action
        }

        // Tries the Play Store app first, then any app that can view the URL.
        fun openGooglePlay(activity: MainActivity) {
            val uri = Uri.parse("https://play.google.com/store/apps/details?id=com.elmeto.seedatlas")
            val intent = Intent(Intent.ACTION_VIEW, uri).setPackage("com.android.vending")
            // If the Play Store app is not installed, startActivity throws
            // ActivityNotFoundException and the plain VIEW intent is tried. The toast shows only
            // when both attempts fail.
            runCatching { activity.startActivity(intent) }
                .recoverCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
                .onFailure {
                    Toast.makeText(
                        activity,
                        saText("No app can open the update page."),
                        Toast.LENGTH_LONG,
                    ).show()
                }
        }

        val playStoreEnabled = false
        LaunchedEffect(playStoreEnabled) {
            if (!playStoreEnabled) return@LaunchedEffect
            runCatching { updateChecker.checkForUpdate() }
                .onSuccess { showUpdateDialog = it.hasUpdate }
        }
        // Keyed on the gateway, so the old instance is released when it changes or this content
        // leaves composition.
        DisposableEffect(billingGateway) {
            onDispose {
                billingGateway?.release()
            }
        }

        // Only one overlay shows at a time, by priority: online, then scanner, then privacy. A
        // lower flag left true reappears once the higher one clears.
        val activeOverlay = when {
            // A delegated property cannot be smart-cast, so the value is asserted after the null
            // check in the condition.
            onlineDestination != null -> SeedAtlasRootOverlay.Online(onlineDestination!!)
            showDebugBatchScanner -> SeedAtlasRootOverlay.Scanner
            showPrivacyNotice -> SeedAtlasRootOverlay.Privacy
            else -> null
        }

        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = androidx.compose.ui.Alignment.TopStart,
        ) {
            // Composed before the overlays, so back handlers registered later by the overlays take
            // precedence. It is off while the privacy notice is up, leaving back to that overlay.
            BackHandler(enabled = drawerState.isOpen && !showPrivacyNotice) {
                scope.launch { drawerState.close() }
            }
            // Edge swipes are off while an overlay covers the map, so the drawer cannot be pulled
            // open behind it.
            ModalNavigationDrawer(
                drawerState = drawerState,
                gesturesEnabled = activeOverlay == null,
                drawerContent = {
                    ModalDrawerSheet(
                        modifier = Modifier.widthIn(max = 344.dp),
                        drawerContainerColor = SeedAtlasPaper,
                        drawerContentColor = SeedAtlasInk,
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                            horizontalArrangement = Arrangement.spacedBy(14.dp),
                            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                        ) {
                            // The drawer logo follows the selected language. The toolbar logo
                            // below uses the adaptive variant without a language.
                            val drawerLogoResId = seedAtlasLogoResId(appLanguage, adaptive = false)
                            Image(
                                painter = painterResource(id = drawerLogoResId),
                                contentDescription = stringResource(R.string.seedatlas_title),
                                modifier = Modifier
                                    .size(width = 114.dp, height = 76.4.dp)
                                    .pressBounce(bouncyScale = 0.95f),
                                contentScale = ContentScale.Fit,
                            )
                            Text(
                                text = saText("Seed Atlas"),
                                style = MaterialTheme.typography.titleMedium.copy(
                                    color = SeedAtlasForgeGold,
                                    fontWeight = FontWeight.Black,
                                ),
                            )
                        }

                        SuccessorProjectNotice(language = appLanguage)

                        SwitcherAtlasModeSection(
                            onOpenPlanToday = {
                                scope.launch {
                                    // The close is awaited before the destination is set, so the
                                    // overlay appears only after the drawer has finished closing.
                                    // openMapAction applies its action without waiting.
                                    drawerState.close()
                                    onlineDestination = SeedAtlasOnlineDestination.PlanToday
                                }
                            },
                            onOpenUnifiedPlanner = {
                                scope.launch {
                                    drawerState.close()
                                    onlineDestination = SeedAtlasOnlineDestination.UnifiedPlanner
                                }
                            },
                        )

                        SwitcherDeviceTrustSection(
                            language = appLanguage,
                            apiClient = apiClient,
                            onViewPrivacyPolicy = {
                                scope.launch {
                                    drawerState.close()
                                    showPrivacyNotice = true
                                }
                            },
                        )

                        // openMapAction also closes the drawer, unlike the same action from the
                        // map launcher.
                        SwitcherOverlaysFavoritesSection(
                            language = appLanguage,
                            onOpenAlightAction = { action ->
                                openMapAction(action)
                            },
                        )

                        SwitcherImportExportSection(language = appLanguage, apiClient = apiClient)

                        SwitcherBatchRealtimeSection(
                            language = appLanguage,
                            apiClient = apiClient,
                            onOpenGtfsDebugTool = {
                                scope.launch {
                                    drawerState.close()
                                    showDebugGtfsTool = true
                                }
                            },
                            onOpenGooglePlay = { openGooglePlay(activity) },
                        )

                        // This changes only the in-memory language. It reverts to initialLanguage
                        // when the activity is recreated.
                        SwitcherLanguageSelector(
                            selectedLanguage = appLanguage,
                            onLanguageSelected = { appLanguage = it },
                        )

                        OfflineDeviceLicensesCard(language = appLanguage)
                    }
                },
                content = {
                    val mainScreen: @Composable () -> Unit = {
                        SeedAtlasScaffold(
                            title = stringResource(R.string.seedatlas_title),
                            rightPainter = painterResource(id = seedAtlasLogoResId(adaptive = true)),
                            rightDescription = stringResource(R.string.seedatlas_title),
                            onRightClick = {
                                scope.launch { drawerState.open() }
                            },
                            rightIconTint = Color.Unspecified,
                        ) { paddingValues ->
                            OfflineUtilityForestBackdrop {
                                // Called from the map, where the drawer is already closed, so
                                // state is set directly.
                                SeedIsoMapHomeLauncher(
                                    paddingValues = paddingValues,
                                    onOpenListView = { destination ->
                                        onlineDestination = destination
                                    },
                                    onOpenAlightAction = { action ->
                                        mapExternalAction = action
                                    },
                                    onImportFindMyMovement = {},
                                    onOpenDebugBatchScanner = { showDebugBatchScanner = true },
                                )
                            }
                        }
                    }

                    mainScreen()
                },
            )

            // Moving from map to overlay animates Forward and back to map animates Backward.
            // Switching between overlays uses Replace. Every Online destination shares the key
            // "online", so a change of destination updates content in place without a transition.
            AnimatedContent(
                targetState = activeOverlay,
                transitionSpec = {
                    val direction = when {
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
                when (overlay) {
                    is SeedAtlasRootOverlay.Online -> SeedAtlasOnlineRootHost(
                        billingGateway = billingGateway,
                        destination = overlay.destination,
                        onBack = { onlineDestination = null },
                    )

                    SeedAtlasRootOverlay.Scanner -> DebugBatchScannerOverlay(
                        onBack = { showDebugBatchScanner = false },
                    )

                    SeedAtlasRootOverlay.Privacy -> PrivacyNoticeOverlay(
                        title = stringResource(R.string.privacy_policy_title),
                        onBack = { showPrivacyNotice = false },
                    ) {
                        PrivacyAnnouncementCard()
                    }

                    // The map stays composed beneath, so no overlay leaves it visible.
                    null -> Unit
                }
            }
        }

        // Placed outside the Box so the dialog shows above the drawer and any overlay.
        if (showUpdateDialog) {
            AlertDialog(
                onDismissRequest = { showUpdateDialog = false },
                title = {
                    Text(saText("Update available"))
                },
                text = {
                    Text(saText("A newer version is available on Google Play."))
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            showUpdateDialog = false
                            openGooglePlay(activity)
                        },
                    ) {
                        Text(saText("Update"))
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showUpdateDialog = false }) {
                        Text(saText("Later"))
                    }
                },
            )
        }
    }
}
