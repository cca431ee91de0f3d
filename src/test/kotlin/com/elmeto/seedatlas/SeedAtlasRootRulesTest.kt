/*
 * Tests the root's overlay order and the drawer sheet on its own. runDrawer composes
 * DrawerSheetHost against a Robolectric MainActivity and keeps the state holders as fields, so
 * tests can set them before a tap and read them after. drawerState and scope are assigned during
 * composition and exist only once runDrawer's content has been composed. tap finds a clickable
 * node by its text, scrolls to it and waits for the UI to settle.
 */
@file:OptIn(ExperimentalTestApi::class)

package com.elmeto.seedatlas

import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SkikoComposeUiTest
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.elmeto.seedatlas.data.SeedAtlasApiClient
import com.elmeto.seedatlas.i18n.SeedAtlasLanguage
import com.elmeto.seedatlas.i18n.SeedAtlasLanguagePreference
import com.elmeto.seedatlas.i18n.SeedAtlasLanguageState
import com.elmeto.seedatlas.ui.screen.SeedAtlasOnlineDestination
import com.elmeto.seedatlas.ui.screen.SeedMapExternalAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The rules the root rests on: overlay priority, the drawer's map actions and its busy update row. */
@RunWith(RobolectricTestRunner::class)
class SeedAtlasRootRulesTest {
    /**
     * Starts at Settings, a value the first row does not expect, so the first assertion can pass
     * only if the tap wrote pendingMapAction.
     */
    private val pendingMapAction = mutableStateOf<SeedMapExternalAction?>(SeedMapExternalAction.Settings)
    private val checkingForUpdates = mutableStateOf(false)
    private val language = mutableStateOf(SeedAtlasLanguageState(SeedAtlasLanguagePreference.English, SeedAtlasLanguage.English))
    private lateinit var drawerState: DrawerState
    /**
     * Assigned inside the composable, so reading either one before runOnPhone sets the content
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var scope: CoroutineScope
    private val online = mutableStateOf<SeedAtlasOnlineDestination?>(null)
    private val showPrivacy = mutableStateOf(false)

    // The drawer sheet alone, open, with its state holders kept here.
    private fun runDrawer(block: SkikoComposeUiTest.() -> Unit) {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val content = @Composable {
            CompositionLocalProvider(LocalContext provides activity) {
                // rememberDrawerState keeps the same instance across recompositions, so this field
                // refers to the state the sheet actually uses.
                drawerState = rememberDrawerState(DrawerValue.Open)
                scope = rememberCoroutineScope()
                DrawerSheetHost(
                    scope,
                    drawerState,
                    activity,
                    online,
                    showPrivacy,
                    false,
                    checkingForUpdates,
                    SeedAtlasApiClient(activity),
                    language,
                    pendingMapAction,
                ).Content()
            }
        }
        runOnPhone(content, block = block)
    }

    private fun SkikoComposeUiTest.tap(row: String) {
        // performScrollTo brings rows below the visible part into view first. hasClickAction
        // leaves out plain text nodes with the same words.
        onNode(hasText(row) and hasClickAction()).performScrollTo().performClick()
        waitForIdle()
    }

    @Test
    fun onlineOutranksTheScannerWhichOutranksThePrivacyPolicy() {
        val about = SeedAtlasOnlineDestination.About
        // The four cases step down the order: each one drops the highest-ranked overlay that was
        // set in the case before.
        assertEquals(SeedAtlasRootOverlay.Online(about), rootOverlay(about, showScanner = true, showPrivacy = true))
        assertEquals(SeedAtlasRootOverlay.Scanner, rootOverlay(null, showScanner = true, showPrivacy = true))
        assertEquals(SeedAtlasRootOverlay.Privacy, rootOverlay(null, showScanner = false, showPrivacy = true))
        assertEquals(null, rootOverlay(null, showScanner = false, showPrivacy = false))
    }

    @Test
    fun mapRowsCloseTheDrawerAndQueueTheirMapAction() = runDrawer {
        val rows = listOf(
            "Saved Atlas" to SeedMapExternalAction.SavedAtlas,
            "Seed finder" to SeedMapExternalAction.SeedFinder,
            "Map settings" to SeedMapExternalAction.Settings,
            "Route planner" to SeedMapExternalAction.Navigation,
            "Seed Map" to null,
        )
        for ((row, action) in rows) {
            // drawerState.open is a suspend call, so it is launched in the composition's scope on
            // the UI thread. waitForIdle lets the drawer finish opening before the check.
            runOnUiThread { scope.launch { drawerState.open() } }
            waitForIdle()
            assertTrue(row, drawerState.isOpen)
            tap(row)
            // The row text is the assertion message, so a failure names the row. Seed Map is
            // expected to leave pendingMapAction null.
            assertEquals(row, action, pendingMapAction.value)
            assertTrue(row, drawerState.isClosed)
        }
    }

    @Test
    fun aTapOnTheUpdateRowWhileACheckRunsIsIgnored() = runDrawer {
        checkingForUpdates.value = true
        waitForIdle()
        // While checkingForUpdates is true, the update row reads Checking update..., so this taps
        // the busy row.
        tap("Checking update...")
        // The sleep gives any check the tap might have started time to finish and show a Toast. A
        // flag that is still true and a Toast count of zero show that the tap did nothing.
        Thread.sleep(1_000)
        waitForIdle()
        assertTrue(checkingForUpdates.value)
        assertEquals(0, ShadowToast.shownToastCount())
    }
}
