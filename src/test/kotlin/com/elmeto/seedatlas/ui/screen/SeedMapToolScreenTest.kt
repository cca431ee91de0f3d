/*
 * Drives the seed map tool under Robolectric through its semantics tree. The first test starts the
 * whole app. It changes the seed by typed text and by the Random button, checks the blank-seed
 * error, then drags and zooms and compares how far the centre moves. The second test hosts
 * SeedMapToolScreen alone in a bare activity with an OpenWorld action. It checks that the action's
 * world is shown and that it is reported consumed exactly once. The private helpers read the seed
 * label and the centre's X from tagged text nodes, and perform one fixed drag followed by
 * waitForIdle so later reads see the moved map.
 */
@file:OptIn(ExperimentalTestApi::class)

package com.elmeto.seedatlas.ui.screen

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SkikoComposeUiTest
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import com.elmeto.seedatlas.runApp
import com.elmeto.seedatlas.runOnPhone
import com.elmeto.seedatlas.waitForMapTiles
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The biome map of the map tool, from the app's start. */
@RunWith(RobolectricTestRunner::class)
class SeedMapToolScreenTest {
    /**
     * Joins all of the node's text values, so a label built from several text parts compares as
     * one string.
     */
    private fun SkikoComposeUiTest.seedLabel() =
        onNodeWithTag("seed-map-active-seed").fetchSemanticsNode().config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString()

    /**
     * Takes the text between "X " and the next space. For the label "X 1000   Z -2000" this gives
     * 1000. A label in any other shape makes toInt throw.
     */
    private fun SkikoComposeUiTest.centreX(): Int =
        onNodeWithTag("seed-map-center").fetchSemanticsNode().config[androidx.compose.ui.semantics.SemanticsProperties.Text]
            .joinToString().substringAfter("X ").substringBefore(" ").toInt()

    private fun SkikoComposeUiTest.dragMapLeftToRight() = onNodeWithTag("seed-map-canvas").performTouchInput {
        // A purely horizontal 120 px drag over 400 ms at a fixed height, so only the centre's X
        // should change.
        swipe(Offset(100f, 300f), Offset(220f, 300f), 400)
    }.also { waitForIdle() }

    @Test
    fun enteringOrRandomisingASeedRedrawsAndDraggingAndZoomMoveTheMap() = runApp {
        waitForMapTiles()
        // Snapshot before the seed changes; only row 400 is compared below.
        val before = onRoot().captureToImage().toPixelMap()
        onNodeWithText("Seed").performClick()
        onNode(hasSetTextAction()).performTextReplacement("hello")
        onNodeWithText("Apply").performClick()
        // A text seed is hashed like String.hashCode.
        assertEquals("Seed: ${"hello".hashCode()}", seedLabel())
        waitForMapTiles()
        val after = onRoot().captureToImage().toPixelMap()
        // Samples 20 pixels of row 400 at x = 0, 20, …, 380. A single differing sample is enough
        // to count the map as redrawn.
        assertTrue((0 until 400 step 20).any { x -> before[x, 400] != after[x, 400] })

        onNodeWithText("Random").performClick()
        // Random must replace the hashed text seed.
        assertNotEquals("Seed: ${"hello".hashCode()}", seedLabel())
        // The seed field is still present after Random, so a blank entry can be tried at once; it
        // must be refused with a message instead of being applied.
        onNode(hasSetTextAction()).performTextReplacement("  ")
        onNodeWithText("Apply").performClick()
        onNodeWithText("Enter a numeric or text seed.").assertExists()
        onNodeWithContentDescription("Close menu").performClick()

        // Dragging right moves the centre west. Zooming in 1.5x makes the same drag move the centre
        // two thirds as far (each move is rounded to whole blocks).
        dragMapLeftToRight()
        val firstMove = centreX()
        // The centre's X after the first drag is taken as the whole first move, so the test relies
        // on the centre starting at X 0.
        assertTrue(firstMove < 0)
        onNodeWithContentDescription("Zoom in").performClick()
        dragMapLeftToRight()
        val secondMove = centreX() - firstMove
        // For example, a first move of -60 blocks should be followed by about -40 after zooming.
        // That is a ratio of 0.667, accepted within 0.05 because each move is rounded to whole
        // blocks.
        assertEquals(2 / 3.0, secondMove.toDouble() / firstMove, 0.05)
    }

    @Test
    fun anOpenWorldActionOpensThatWorldAndIsConsumedOnce() {
        // A bare activity instead of the app, so only the screen and the action are composed.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var consumed = 0
        val action = SeedMapExternalAction.OpenWorld(42L, "bedrock", "1.21", -1, 1000, -2000)
        // The trailing lambda counts how often the screen reports the action consumed.
        activity.setContent { SeedMapToolScreen(true, {}, {}, action) { consumed++ } }
        // setContent above has stored composeContent, which the !! relies on; the host composes it
        // in the phone-sized test.
        runOnPhone({ activity.composeContent!!() }) {
            waitForIdle()
            assertEquals("Seed: 42", seedLabel())
            // Dimension -1 in the action must show as the Nether, and "bedrock" with "1.21" as
            // Bedrock Edition 1.21.
            onNodeWithText("Bedrock Edition 1.21 · Nether").assertExists()
            onNodeWithTag("seed-map-center").assertTextEquals("X 1000   Z -2000")
            // Exactly one call: recompositions while idling must not consume the action again.
            assertEquals(1, consumed)
        }
    }
}
