/*
 * Shows single map sheets and the navigation card on their own and checks their text and
 * callbacks. The show helper sets the composable on a Robolectric ComponentActivity, then renders
 * that activity's composeContent in a 411 by 891 desktop Compose test window. The tests hold state
 * in mutableStateOf holders that the passed-in lambdas write. Each callback's effect therefore
 * shows up in the next recomposition.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runDesktopComposeUiTest
import com.elmeto.seedatlas.data.SEEDATLAS_TRAVEL_MODES
import com.elmeto.seedatlas.data.SavedCoordinate
import com.elmeto.seedatlas.data.SeedAtlasMinecraftRealtimeState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SeedMapNavigationControlsTest {
    private fun show(content: @Composable () -> Unit, block: ComposeUiTest.() -> Unit) {
        // The activity is created, started and resumed before content is set on it.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent(content = content)
        runDesktopComposeUiTest(411, 891) {
            // composeContent!! fails the test if the activity holds no content.
            setContent { activity.composeContent!!() }
            block()
        }
    }

    @Test
    fun longPressSheetShowsThePlaceAndCallsBackForEachAction() {
        // The callbacks append in call order, so the assertion also shows that none fired twice.
        val calls = mutableListOf<String>()
        show({
            MapLongPressActionSheet(
                SelectedCoordinate(120, -64, -1),
                onAddMarker = { calls += "add" },
                onNavigate = { calls += "navigate" },
                onSetStart = { calls += "start" },
                onDismiss = { calls += "dismiss" },
            )
        }) {
            onNodeWithText("X 120 · Z -64").assertExists()
            // A negative biome id is unknown.
            onNodeWithText("Map location").assertExists()
            // Dismiss is never triggered, so "dismiss" must not appear in the list.
            onNodeWithText("Navigate to this place").performClick()
            onNodeWithText("Add place").performClick()
            onNodeWithText("Set start").performClick()
            assertEquals(listOf("navigate", "add", "start"), calls)
        }
    }

    @Test
    fun markerEditorCutsTheNameAt48AndSavesItWithTheChosenStyle() {
        var saved: Pair<String, String>? = null
        show({ MapMarkerEditorSheet(SelectedCoordinate(5, 6, -1), { label, style -> saved = label to style }, {}) }) {
            onNodeWithText("Saved place").assertExists()
            // The sheet offers exactly 14 selectable options.
            onAllNodes(isSelectable()).assertCountEquals(14)
            // Two leading spaces plus 64 characters of repeated text make 66, so both the cut and
            // the trim have work to do: take(48) keeps the spaces and 46 characters.
            onNode(hasSetTextAction()).performTextReplacement("  " + "Outpost ".repeat(8))
            // The Danger area choice reaches the callback as the style key danger.
            onNodeWithText("Danger area").performClick()
            // The half-open sheet leaves the button below the window: click it through its action.
            onNodeWithText("Save marker").performSemanticsAction(SemanticsActions.OnClick)
            // 48 characters are kept, then the label is trimmed.
            assertEquals(("  " + "Outpost ".repeat(8)).take(48).trim() to "danger", saved)
        }
    }

    @Test
    fun markerDetailsDeleteOnlyForTheOwnerAndOnlyAfterConfirming() {
        // The marker starts out not owned by the current user, so the delete action stays hidden
        // until the copy below changes ownership.
        val marker = SavedCoordinate(7, "c7", 1L, "java", 0, 10, 20, null, "Saved place", "camp", 0L, "local", "", false, false)
        val shown = mutableStateOf(marker)
        var navigated = 0
        var deleted = 0
        show({ MapMarkerDetailsSheet(shown.value, { navigated++ }, { deleted++ }, {}) }) {
            // The subtitle combines the owner line with the position.
            onNodeWithText("Local user · X 10 · Z 20").assertExists()
            onNodeWithText("Navigate to Marker").performClick()
            assertEquals(1, navigated)
            onNodeWithText("Delete Marker").assertDoesNotExist()
            // Replacing the held value recomposes the sheet, and the delete action appears.
            shown.value = marker.copy(ownedByCurrentUser = true)
            onNodeWithText("Delete Marker").performClick()
            // Cancel closes the confirmation without calling delete.
            onNodeWithText("Cancel").performClick()
            onNodeWithText("Delete Marker?").assertDoesNotExist()
            assertEquals(0, deleted)
            onNodeWithText("Delete Marker").performClick()
            // Only the confirm button calls delete, and it also closes the dialog.
            onNodeWithText("Delete").performClick()
            assertEquals(1, deleted)
            onNodeWithText("Delete Marker?").assertDoesNotExist()
        }
    }

    @Test
    fun navigationCardShowsTheRouteAndSwitchesVariantModeEndpointsAndCloses() {
        // The start is (0, 0) and the destination (600, -800), a straight distance of sqrt(600² +
        // 800²) = 1000 blocks.
        val route = mutableStateOf(SeedMapRouteSelection(SelectedCoordinate(0, 0, -1), SelectedCoordinate(600, -800, -1)))
        val variantId = mutableStateOf("")
        // Walk is the only mode at first; onModeChange adds an id that is absent and removes one
        // that is present.
        val modeIds = mutableStateOf(setOf("walk"))
        var closed = false
        show({
            SeedMapNavigationCard(
                route.value, emptyList(), SEEDATLAS_TRAVEL_MODES, variantId.value, modeIds.value, false,
                SeedAtlasMinecraftRealtimeState(), "",
                onVariantChange = { variantId.value = it },
                onModeChange = { id -> modeIds.value = if (id in modeIds.value) modeIds.value - id else modeIds.value + id },
                onSwap = { route.value = SeedMapRouteSelection(route.value.destination, route.value.start) },
                onMinecraftDeviceChange = {}, onSendToMinecraft = {}, onStopMinecraftNavigation = {},
                onClose = { closed = true },
            )
        }) {
            // No variant chosen: the second straight variant, 1.15 x 1000 blocks, walked at 4.317 b/s.
            onNodeWithText("4m 26s").assertExists()
            // 1150 / 4.317 = 266.4 s, which is shown as 4m 26s.
            onNodeWithText("1150 blocks · Northeast").assertExists()
            // The straight variant: 1000 / 4.317 = 231.6 s, shown as 3m 52s.
            onNodeWithText("Fast route").performClick()
            onNodeWithText("1000 blocks · Northeast").assertExists()
            onNodeWithText("3m 52s").assertExists()
            // The fastest chosen mode gives the time: sprint at 5.612 b/s.
            onNodeWithText("Sprint").performClick()
            // Walk and sprint are both chosen now: 1000 / 5.612 = 178.2 s, shown as 2m 58s.
            onNodeWithText("2m 58s").assertExists()
            onNodeWithText("X 600 · Z -800").assertExists()
            // onSwap swaps start and destination, so the bearing turns from Northeast to
            // Southwest.
            onNodeWithText("Swap").performClick()
            onNodeWithText("1000 blocks · Southwest").assertExists()
            // End calls onClose.
            onNodeWithText("End").performClick()
            assertEquals(true, closed)
        }
    }
}
