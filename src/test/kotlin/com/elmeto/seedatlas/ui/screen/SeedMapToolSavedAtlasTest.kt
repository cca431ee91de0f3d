package com.elmeto.seedatlas.ui.screen

import android.content.Context
import android.os.Looper
import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.test.DesktopComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runDesktopComposeUiTest
import com.elmeto.seedatlas.data.SEED_MAP_VERSIONS
import com.elmeto.seedatlas.data.SeedAtlasDatabase
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The saved atlas as the map tool shows it: bookmark, Seed menu toggle and the Saved Atlas sheet. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SeedMapToolSavedAtlasTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val database = SeedAtlasDatabase(activity)
    private val key = SEED_MAP_VERSIONS.first { it.label == "1.21.1" }.key

    // Compose runs on the desktop UI thread; a standard test dispatcher resumes the screen's
    // coroutines there, as Android's main dispatcher does, and a Looper there lets them toast.
    private fun runScreen(action: SeedMapExternalAction? = null, block: DesktopComposeUiTest.() -> Unit) =
        runDesktopComposeUiTest(411, 891, effectContext = StandardTestDispatcher()) {
            runOnUiThread { if (Looper.myLooper() == null) Looper.prepare() }
            setContent {
                CompositionLocalProvider(LocalContext provides activity, LocalView provides View(activity)) {
                    SeedMapToolScreen(true, {}, {}, action, {})
                }
            }
            block()
        }

    private fun DesktopComposeUiTest.waitForToast(text: String) =
        waitUntil(text, 10_000) { ShadowToast.getTextOfLatestToast() == text }

    private fun DesktopComposeUiTest.waitForText(text: String) =
        waitUntil(text, 10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun theCentreBookmarkSavesAndRemovesTheCentre() = runScreen {
        onNodeWithContentDescription("Save coordinate").performClick()
        waitForToast("Marker saved")
        val saved = database.savedCoordinates("local").single()
        assertEquals(listOf(0, 0, "Saved place", "explore"), listOf(saved.x, saved.z, saved.label, saved.icon))

        onNodeWithContentDescription("Remove saved coordinate").performClick()
        waitForToast("Coordinate removed from saved items")
        assertTrue(database.savedCoordinates("local").isEmpty())
    }

    @Test
    fun theSeedMenuSavesTheSeedAndBackClosesTheSavedAtlas() = runScreen(SeedMapExternalAction.SavedAtlas) {
        onNodeWithText("No saved seeds yet").assertExists()
        activity.onBackPressed()
        onNodeWithText("Saved Atlas").assertDoesNotExist()

        onNodeWithText("Seed").performClick()
        onNodeWithText("Save seed").performClick()
        waitForToast("Seed saved")
        waitForText("Remove saved seed")
        assertEquals(1, database.savedSeeds("local").size)
    }

    @Test
    fun theSavedAtlasListsSeedsLargestFirstAndOpensOne() {
        // Favorites of the old preference move into the database on start.
        val preferences = activity.getSharedPreferences("seed_atlas", Context.MODE_PRIVATE)
        preferences.edit().putStringSet("saved_seeds", setOf("5|$key|0", "900|$key|-1")).apply()
        database.saveSeed(42, key, 0, authorDisplayName = "Ann")
        database.saveCoordinate(42, key, 0, 120, -40, null)

        runScreen(SeedMapExternalAction.SavedAtlas) {
            waitForText("900")
            assertFalse(preferences.contains("saved_seeds"))
            val tops = listOf("900", "42", "5").map { onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
            assertEquals(tops.sorted(), tops)
            onNodeWithText("Ann · Java Edition 1.21.1 · Overworld").assertExists()
            onNodeWithText("Local user · Java Edition 1.21.1 · Nether").assertExists()

            onNodeWithText("X 120   Z -40").assertExists()
            onAllNodesWithContentDescription("Delete").onLast().performClick()
            waitForText("Tap the bookmark beside a coordinate to save it")
            assertTrue(database.savedCoordinates("local").isEmpty())

            onNodeWithText("900").performClick()
            onNodeWithText("Saved Atlas").assertDoesNotExist()
            onNodeWithTag("seed-map-active-seed").assertTextEquals("Seed: 900")
        }
    }
}
