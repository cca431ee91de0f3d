/*
 * Hosts NativeSeedMapReliefCanvas in a Robolectric ComponentActivity and drives it with the
 * Compose desktop test runner. A mutable state switches first-person mode, and every reported
 * FirstPersonPosition is collected in order. The test checks that the movement pad appears only in
 * first person, that a tap moves the viewer one step and that holding the button repeats steps.
 */
package com.elmeto.seedatlas.ui.screen

import android.graphics.Bitmap
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runDesktopComposeUiTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class NativeSeedMapReliefCanvasTest {
    @Test
    fun movementPadShowsInFirstPersonAndMovesTheViewerForwardOnceATapAndRepeatedlyWhileHeld() {
        // The grid is 136 cells a side, so the centre cell is 68 in from each edge.
        val n = 136
        // Both arrays hold n * n cells: every int value is 1 and every height is 80. The last two
        // arguments, 10 and 20, are the offsets used in the spawn comment below.
        val render = SeedMapRender(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).asImageBitmap(), IntArray(n * n) { 1 }, FloatArray(n * n) { 80f }, n, 10, 20)
        // The content reads this state, so setting it inside the test recomposes the canvas.
        val firstPerson = mutableStateOf(false)
        val positions = mutableListOf<FirstPersonPosition>()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            NativeSeedMapReliefCanvas(
                render, 7L, ReliefCameraState.Default, emptyList(), emptyList(), null, emptyList(), emptyMap(),
                null, null, showCoordinates = false, firstPerson = firstPerson.value, selectedCoordinate = null,
                onCameraStateChange = {}, onSelectedCoordinate = {}, onFirstPersonPositionChange = { positions += it },
            )
        }
        runDesktopComposeUiTest(411, 891) {
            // Renders the same content that was set on the activity inside the desktop test host.
            setContent { activity.composeContent!!() }
            // The pad does not exist while first-person mode is off.
            onNodeWithContentDescription("Move forward").assertDoesNotExist()
            firstPerson.value = true
            // The renderer works on its GL thread and posts positions to the main looper.
            fun awaitPositions(count: Int) = waitUntil(timeoutMillis = 5_000) {
                // Each poll idles the main looper so that positions posted from the renderer
                // thread reach the list.
                shadowOf(Looper.getMainLooper()).idle()
                positions.size >= count
            }
            awaitPositions(1)
            // No start: the viewer spawns at the grid centre cell (quart 10 + 68, 20 + 68), facing +Z.
            assertEquals(FirstPersonPosition(312, 352, 1, 0f), positions.single())
            // A tap is a press and an immediate release.
            onNodeWithContentDescription("Move forward").performTouchInput { down(center); up() }
            awaitPositions(2)
            // One 0.34-cell step along +Z is 1.36 blocks.
            assertEquals(FirstPersonPosition(312, 353, 1, 0f), positions[1])
            // Held for 0.5 s, the button repeats every 32 ms after 180 ms: eleven steps or more.
            onNodeWithContentDescription("Move forward").performTouchInput { down(center) }
            // Advancing the test clock, not real time, drives the button's repeat timer.
            mainClock.advanceTimeBy(500)
            onNodeWithContentDescription("Move forward").performTouchInput { up() }
            // Twelve entries are the spawn plus eleven steps. The z values 353.36 and 366.96 come
            // back as 353 and 367, so positions are rounded to the nearest block.
            awaitPositions(12)
            // Eleven steps: 352 + 11 * 1.36 = 366.96.
            assertEquals(FirstPersonPosition(312, 367, 1, 0f), positions[11])
        }
    }
}
