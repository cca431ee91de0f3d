@file:OptIn(ExperimentalTestApi::class)

package com.elmeto.seedatlas.ui.screen

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SkikoComposeUiTest
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import com.elmeto.seedatlas.openDrawer
import com.elmeto.seedatlas.runApp
import com.elmeto.seedatlas.runOnPhone
import com.elmeto.seedatlas.service.SeedAtlasService
import com.elmeto.seedatlas.waitForMapTiles
import com.elmeto.seedatlas.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The map tool's structures, 3D modes, places, routes and community seeds. */
@RunWith(RobolectricTestRunner::class)
class SeedMapToolPiecesTest {
    private fun SkikoComposeUiTest.longPressMap(dx: Float, dy: Float) =
        onNodeWithTag("seed-map-canvas").performTouchInput { longClick(center + Offset(dx, dy)) }.also { waitForIdle() }

    private fun View.hasRelief(): Boolean =
        this is SeedMapReliefSurfaceView || (this is ViewGroup && (0 until childCount).any { getChildAt(it).hasRelief() })

    @Test
    fun aSelectedStructureTypeIsDrawnAtItsPlacesWithTheirCoordinatesAndATapNamesOne() = runApp {
        waitForMapTiles()
        onNodeWithText("Structures").performScrollTo().performClick()
        // The list node keeps its id while it scrolls its first row away.
        val list = onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("Select all"))).fetchSemanticsNode().id
        onNode(SemanticsMatcher("structure list") { it.id == list }).performScrollToNode(hasText("Ruined Portal"))
        onNodeWithText("Ruined Portal").performClick()
        onNodeWithText("Display").performScrollTo().performClick()
        onAllNodes(isToggleable()).onFirst().performClick()
        onNodeWithContentDescription("Close menu").performClick()
        // A portal (one in every 640-block region) clear of the controls over the map.
        fun portals() = onAllNodesWithContentDescription("Ruined Portal").fetchSemanticsNodes()
            .filter { it.boundsInRoot.center.let { c -> c.x in 30f..380f && c.y in 150f..650f && (c.y !in 400f..490f) } }
        waitUntil("portals", 60_000) { portals().isNotEmpty() }
        val portal = portals().first()
        val bounds = portal.boundsInRoot
        onNode(SemanticsMatcher("that portal") { it.id == portal.id }).performClick()
        onNodeWithText("Ruined Portal").assertExists()
        // The card and the portal's own label give the same X/Z; every other label is single.
        val labels = onAllNodes(hasText(" · Z ", substring = true)).fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].joinToString() }
        val coordinates = labels.groupingBy { it }.eachCount().filterValues { it == 2 }.keys.single()
        // At the start zoom a pixel is four blocks and the centre block 0, 0 sits mid-screen.
        val (x, z) = Regex("X (-?\\d+) · Z (-?\\d+)").find(coordinates)!!.destructured
        assertEquals(411 / 2f + x.toInt() / 4f, bounds.center.x, 1.5f)
        assertEquals(891 / 2f + z.toInt() / 4f, bounds.center.y, 1.5f)
    }

    @Test
    fun threeDShowsTheReliefOfTheFramedCentreAndInTheNetherFallsBackWithItsMessage() = runApp { activity ->
        waitForMapTiles()
        onNodeWithText("3D").performClick()
        // The selection frame shows its centre; the second press renders it.
        onNodeWithText("X 0 · Z 0").assertExists()
        onNodeWithText("3D").performClick()
        waitForText("Drag to rotate · Pinch to zoom")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.window.decorView.hasRelief())
        onNodeWithText("First person").performClick()
        onNodeWithText("Tap anywhere on the map to enter first person").assertExists()

        onNodeWithText("2D").performClick()
        onNodeWithTag("seed-map-canvas").assertExists()
        onNodeWithText("Settings").performClick()
        onNodeWithText("Nether").performClick()
        onNodeWithContentDescription("Close menu").performClick()
        onNodeWithText("3D").performClick()
        onNodeWithText("3D").performClick()
        waitUntil("message", 10_000) { ShadowToast.getTextOfLatestToast() == "3D terrain is available in the Overworld only." }
        onNodeWithTag("seed-map-canvas").assertExists()
        onNodeWithText("X 0 · Z 0").assertDoesNotExist()
    }

    @Test
    fun aLongPressedPlaceBecomesAMarkerWhoseDetailsDeleteIt() = runApp {
        waitForMapTiles()
        // 40 px right and 100 px up of the centre: four blocks a pixel.
        longPressMap(40f, -100f)
        onNodeWithText("X 160 · Z -400").assertExists()
        onNodeWithText("Add place").performClick()
        onNodeWithText("Save marker").performSemanticsAction(SemanticsActions.OnClick)
        waitUntil("saved", 10_000) { ShadowToast.getTextOfLatestToast() == "Marker saved" }
        waitForText("Local user · X 160 · Z -400", substring = true)

        onNode(hasText("Local user · X 160 · Z -400", substring = true)).performClick()
        onNodeWithText("Delete Marker").performSemanticsAction(SemanticsActions.OnClick)
        onNodeWithText("Delete").performClick()
        waitUntil("deleted", 10_000) { onAllNodes(hasText("X 160 · Z -400", substring = true)).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun theRoutePlannerTakesALongPressedDestinationAndShowsTheRouteUntilEnded() = runApp {
        waitForMapTiles()
        openDrawer()
        onNodeWithText("Route planner").performClick()
        waitForIdle()
        onNodeWithText("Long-press a destination").assertExists()
        longPressMap(0f, -150f)
        onNodeWithText("Long-press a destination").assertDoesNotExist()
        // From the map centre to the long-pressed block, north.
        onNodeWithText("X 0 · Z 0").assertExists()
        onNodeWithText("X 0 · Z -600").assertExists()
        onNodeWithTag("seed-map-route").assertExists()
        waitUntil("terrain route", 60_000) { onAllNodes(hasText("Calculating terrain route…")).fetchSemanticsNodes().isEmpty() }
        waitForText(" blocks · North", substring = true)
        onNodeWithText("End").performClick()
        onNodeWithTag("seed-map-route").assertDoesNotExist()
        onNodeWithText("X 0 · Z -600").assertDoesNotExist()
    }

    @Test
    fun communitySeedsOfTheShownWorldAppearAndOneOpensAtItsPlace() {
        SeedAtlasService.startOnce()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The service's seed 2026 (Java 1.20) lies at 560, 96: 130 px east and 100 px north of this centre.
        val action = SeedMapExternalAction.OpenWorld(2026L, "java", "1.20", 0, 40, 496)
        activity.setContent { SeedMapToolScreen(true, {}, {}, action, {}) }
        runOnPhone({ activity.composeContent!!() }) {
            waitForText("Mansion in a dark forest")
            onNodeWithText("Mansion in a dark forest").performClick()
            onNodeWithText("A woodland mansion close enough to walk to on the first day.").assertExists()
            onNodeWithText("Map this seed").performClick()
            onNodeWithTag("seed-map-center").assertTextEquals("X 560   Z 96")
        }
    }
}
