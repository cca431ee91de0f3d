/*
 * Runs the whole app through runApp and checks three menu chips under the map: the seed finder,
 * the coordinate jump and the settings. Every test waits for the map tiles before it opens a menu.
 * It then reads results back from tagged text nodes such as seed-map-active-seed and
 * seed-map-center. The settings test compares pixel samples taken before and after each change,
 * and waits for the tiles again in between so that the second sample shows the redrawn map.
 */
@file:OptIn(ExperimentalTestApi::class)

package com.elmeto.seedatlas.ui.screen

import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SkikoComposeUiTest
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.elmeto.seedatlas.data.DEFAULT_SEED_MAP_VERSION_INDEX
import com.elmeto.seedatlas.data.SEED_MAP_VERSIONS
import com.elmeto.seedatlas.runApp
import com.elmeto.seedatlas.waitForMapTiles
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The map's Seed finder, Coordinates and Settings menus, from the app's start. */
@RunWith(RobolectricTestRunner::class)
class SeedMapMenusTest {
    /**
     * Joins all Text values of the tagged node; fetchSemanticsNode fails the test when the tag is
     * absent.
     */
    private fun SkikoComposeUiTest.text(tag: String) =
        onNodeWithTag(tag).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()

    /** The menu chip under the map (the drawer's rows of the same name are not selectable). */
    private fun SkikoComposeUiTest.openMenu(label: String) =
        onNode(hasText(label) and isSelectable()).performScrollTo().performClick()

    /** Samples the map between the top bar and the open menu. */
    private fun SkikoComposeUiTest.mapPixels() =
        onRoot().captureToImage().toPixelMap().let { map -> (0 until 411 step 10).flatMap { x -> (150..380 step 20).map { map[x, it] } } }

    @Test
    fun theSeedFinderFindsASeedWithTheTargetBiomeAndMapsIt() = runApp {
        // Desert is the only target biome; a search can take a long time, hence the 60-second wait
        // below.
        waitForMapTiles()
        openMenu("Seed finder")
        onNodeWithText("Target biomes").performClick()
        onNodeWithText("Desert").performClick()
        onNodeWithText("Done").performClick()
        onNodeWithText("Start search").performClick()
        waitUntil("found seed", 60_000) { onAllNodes(hasText("Seed found: ", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // The found seed is whatever follows the prefix in that text, and the active-seed label
        // must show the same value after mapping.
        val found = onNode(hasText("Seed found: ", substring = true)).fetchSemanticsNode()
            .config[SemanticsProperties.Text].joinToString().substringAfter("Seed found: ")
        onNodeWithText("Map this seed").performScrollTo().performClick()
        assertEquals("Seed: $found", text("seed-map-active-seed"))
    }

    @Test
    fun goToCoordinatesMovesTheCentreRefusesTextAndCentresOnTheWorldSpawn() = runApp {
        waitForMapTiles()
        openMenu("Coordinates")
        // Matching on the set-text action as well as the label picks the input field rather than a
        // plain label node.
        val x = onNode(hasSetTextAction() and hasText("X coordinate"))
        val z = onNode(hasSetTextAction() and hasText("Z coordinate"))
        val go = onNode(hasText("Go to coordinates") and hasClickAction())
        // A valid pair moves the centre, and the label shows X and Z separated by three spaces.
        x.performTextReplacement("1234")
        z.performTextReplacement("-5678")
        go.performClick()
        onNodeWithTag("seed-map-center").assertTextEquals("X 1234   Z -5678")

        // A non-numeric X is rejected with a message, and the centre stays at the last valid jump.
        x.performTextReplacement("12a")
        go.performClick()
        onNodeWithText("Enter valid coordinates.").assertExists()
        onNodeWithTag("seed-map-center").assertTextEquals("X 1234   Z -5678")

        val seed = text("seed-map-active-seed").substringAfter("Seed: ").toLong()
        // The spawn is computed from the active seed with the default version, which the app is
        // assumed to show at this point.
        val spawn = runBlocking { spawnAndStrongholds(SEED_MAP_VERSIONS[DEFAULT_SEED_MAP_VERSION_INDEX], mutableLongStateOf(seed)).first!! }
        onNodeWithText("Center on world spawn").performClick()
        // Centring can take a moment, so the test polls for up to ten seconds.
        waitUntil("spawn", 10_000) { text("seed-map-center") == "X ${spawn.x}   Z ${spawn.z}" }
    }

    @Test
    fun aChosenViewHeightAndGameVersionRelabelAndRedrawTheMap() = runApp {
        waitForMapTiles()
        openMenu("Settings")
        // Pixels at the starting view height, kept to compare with the Y=0 render.
        val atSeaLevel = mapPixels()
        onNodeWithText("View height").performClick()
        onNodeWithText("Deep underground (Y=0)").performClick()
        // The map's caption changes to name the new height.
        onNodeWithText("Biomes at Y=0").assertExists()
        waitForMapTiles()
        val deep = mapPixels()
        // The samples differ only if the map was redrawn for the new height.
        assertNotEquals(atSeaLevel, deep)

        onNodeWithText("Game version").performClick()
        // The dialog's list node keeps its id while it scrolls its first rows away.
        val list = onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("Java Edition 26.1.2"))).fetchSemanticsNode().id
        // The list is scrolled from inside until the 1.16.5 row is composed, because it starts out
        // of view.
        onNode(SemanticsMatcher("version list") { it.id == list }).performScrollToNode(hasText("Java Edition 1.16.5"))
        onNodeWithText("Java Edition 1.16.5").performClick()
        // The subtitle joins the version and the dimension with a middle dot.
        onNodeWithText("Java Edition 1.16.5 · Overworld").assertExists()
        waitForMapTiles()
        // Changing the version must redraw the map again.
        assertNotEquals(deep, mapPixels())
    }
}
