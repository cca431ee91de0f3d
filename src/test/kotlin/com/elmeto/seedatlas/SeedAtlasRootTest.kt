/*
 * Drives the whole app through MainActivity's composed content. Each test starts from runApp and
 * checks semantics nodes, the stored language preference and, for the update check, Robolectric's
 * record of Toasts and started activities. row picks a clickable node by its text; chooseLanguage
 * opens the language preference and picks an option from its popup. The update test changes what
 * the local SeedAtlasService publishes and restores the earlier release in a finally block, so
 * later tests see it unchanged.
 */
@file:OptIn(ExperimentalTestApi::class)

package com.elmeto.seedatlas

import android.app.LocaleManager
import android.content.Context
import android.content.Intent
import android.os.LocaleList
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SkikoComposeUiTest
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.elmeto.seedatlas.service.SeedAtlasService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The app's start, drawer, language, privacy policy and update check, through MainActivity's content. */
@RunWith(RobolectricTestRunner::class)
class SeedAtlasRootTest {
    /**
     * Matching on text alone could find a heading with the same words; requiring a click action
     * leaves only the row.
     */
    private fun SkikoComposeUiTest.row(text: String) = onNode(hasText(text) and hasClickAction())

    private fun SkikoComposeUiTest.chooseLanguage(label: String) {
        onNodeWithText("Language preference").performScrollTo().performClick()
        // The option must sit inside a popup, so a node with the same label outside the open menu
        // is not matched.
        onNode(hasText(label) and hasAnyAncestor(isPopup())).performClick()
        waitForIdle()
    }

    @Test
    fun startShowsTheMapWithItsMenuButton() = runApp {
        waitForMapTiles()
        onNodeWithTag("seed-map-active-seed").assertIsDisplayed()
        onNodeWithContentDescription("Open menu").assertIsDisplayed()
    }

    @Test
    fun drawerRowsLeadToTheMapOrTheWorkspaceAndBackClosesTheDrawerThenTheOverlay() = runApp { activity ->
        row("Map settings").assertIsNotDisplayed()
        openDrawer()
        row("Map settings").assertIsDisplayed().performClick()
        waitForIdle()
        // Tapping a map row also closes the drawer, so the row is gone again.
        row("Map settings").assertIsNotDisplayed()
        // The map received SeedMapExternalAction.Settings and opened its settings menu.
        onNodeWithContentDescription("Close menu").assertIsDisplayed()

        openDrawer()
        // With the drawer open, back closes only the drawer and leaves the map as it was.
        activity.onBackPressed()
        waitForIdle()
        row("Map settings").assertIsNotDisplayed()

        openDrawer()
        row("About SeedAtlas").performClick()
        waitForIdle()
        onNodeWithText("Explore every world").assertIsDisplayed()
        row("Map settings").assertIsNotDisplayed()
        // The drawer was already closed by the row's tap, so back now closes the About overlay and
        // returns to the map.
        activity.onBackPressed()
        waitForIdle()
        onNodeWithText("Explore every world").assertDoesNotExist()
        onNodeWithContentDescription("Open menu").assertIsDisplayed()
    }

    @Test
    fun aChosenLanguageSwitchesTheTextsAtOnceIsStoredAndComesBackAtTheNextStart() {
        runApp {
            openDrawer()
            chooseLanguage("Simplified Chinese")
            onNodeWithText("探索").assertIsDisplayed()
            onNodeWithTag("seed-map-active-seed").assertTextContains("种子", substring = true)
        }
        // Read after the first runApp has finished, so this checks what the app stored in
        // SharedPreferences rather than state held by the composition.
        val stored = RuntimeEnvironment.getApplication().getSharedPreferences("seed_atlas_language", Context.MODE_PRIVATE)
        assertEquals("zh-CN", stored.getString("selected_language", null))
        // A new MainActivity reads the stored choice at start, so the map shows Chinese without
        // the drawer being opened.
        runApp {
            onNodeWithTag("seed-map-active-seed").assertTextContains("种子", substring = true)
        }
    }

    @Test
    fun choosingTheCurrentLanguageAgainChangesNothing() = runApp { activity ->
        val locales = activity.getSystemService(LocaleManager::class.java)
        // The phone's settings give the app French while it runs; the app still follows the phone.
        locales.applicationLocales = LocaleList.forLanguageTags("fr")
        openDrawer()
        chooseLanguage("Follow phone language")
        // Choosing the option already in force leaves the app locales as the phone set them: the
        // list still reads fr.
        assertEquals("fr", locales.applicationLocales.toLanguageTags())
        onNodeWithText("EXPLORE").assertIsDisplayed()
    }

    @Test
    fun privacyPolicyOpensFromTheDrawerAndItsCloseButtonOrBackHidesIt() = runApp { activity ->
        for (closeWithBack in listOf(false, true)) {
            openDrawer()
            row("Privacy policy").performScrollTo().performClick()
            waitForIdle()
            onNodeWithText("Privacy Policy").assertIsDisplayed()
            onNodeWithText("Overview").assertIsDisplayed()
            if (closeWithBack) {
                activity.onBackPressed()
            } else {
                // hasAnySibling ties the Close button to the Privacy Policy title, so a Close
                // button elsewhere on screen cannot match.
                onNode(hasContentDescription("Close") and hasAnySibling(hasText("Privacy Policy"))).performClick()
            }
            waitForIdle()
            onNodeWithText("Privacy Policy").assertDoesNotExist()
        }
    }

    @Test
    fun updateCheckAsksTheServiceAndShowsItsAnswer() {
        SeedAtlasService.startOnce()
        fun check(activity: MainActivity, test: SkikoComposeUiTest): String? = with(test) {
            // Clears Toasts from earlier checks, so getTextOfLatestToast returns only this check's
            // message.
            ShadowToast.reset()
            openDrawer()
            row("Check for updates").performScrollTo().performClick()
            // Waits for either outcome: a Toast with the answer, or a started activity opening the
            // download page. In the second case the returned text is null.
            waitUntil("update answer", 20_000) {
                ShadowToast.getTextOfLatestToast() != null || shadowOf(activity).peekNextStartedActivity() != null
            }
            ShadowToast.getTextOfLatestToast()
        }
        // This build (channel "domestic", version 15) is the latest the service publishes.
        runApp { activity ->
            assertEquals("SeedAtlas is up to date.", check(activity, this))
            assertEquals(1, ShadowToast.shownToastCount())
            row("Check for updates").assertIsDisplayed()
        }
        // Version 16 is one above this build's 15, so the service now offers an update.
        val newer = JSONObject().put("enabled", true).put("latestVersionCode", 16)
            .put("downloadUrl", "https://service.example/download/seedatlas-1.5.0.apk")
        // publishRelease returns the release it replaced. The finally block puts that release back
        // even when an assertion fails, and the !! fails if there was none.
        val published = SeedAtlasService.publishRelease("domestic", newer)
        try {
            runApp { activity ->
                assertEquals(null, check(activity, this))
                val page = shadowOf(activity).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, page.action)
                assertEquals("https://service.example/download/seedatlas-1.5.0.apk", page.dataString)
            }
            // JSONObject(newer.toString()) makes a copy, so each case changes one field of the
            // version 16 release and leaves newer itself untouched.
            SeedAtlasService.publishRelease("domestic", JSONObject(newer.toString()).put("enabled", false))
            runApp { activity -> assertEquals("Updates are currently unavailable.", check(activity, this)) }
            SeedAtlasService.publishRelease("domestic", JSONObject(newer.toString()).put("maintenance", true))
            // A release under maintenance gives the generic failure message, not the unavailable
            // one.
            runApp { activity -> assertEquals("Unable to check for updates. Try again later.", check(activity, this)) }
        } finally {
            SeedAtlasService.publishRelease("domestic", published!!)
        }
    }
}
