@file:OptIn(ExperimentalTestApi::class)

package com.elmeto.seedatlas.ui.screen

import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SkikoComposeUiTest
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import com.elmeto.seedatlas.data.SeedAtlasApiClient
import com.elmeto.seedatlas.openDrawer
import com.elmeto.seedatlas.registerFreshAccount
import com.elmeto.seedatlas.runApp
import com.elmeto.seedatlas.service.GameDevice
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The live link as the map tool shows it, from the start of an app that is signed in. */
@RunWith(RobolectricTestRunner::class)
class SeedMapToolLiveLinkTest {
    private val api = SeedAtlasApiClient(RuntimeEnvironment.getApplication())
    private val messages = mutableListOf<JSONObject>()

    // The realtime client hands its messages to the main looper, this thread's, run when idled.
    private fun SkikoComposeUiTest.waitFor(what: String, condition: () -> Boolean) {
        repeat(1500) {
            shadowOf(Looper.getMainLooper()).idle()
            waitForIdle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("waited for $what")
    }

    /** The last message of [type] the game has received, once there is one. */
    private fun SkikoComposeUiTest.received(game: GameDevice, type: String): JSONObject {
        waitFor(type) { game.received.drainTo(messages); messages.any { it.getString("type") == type } }
        return messages.last { it.getString("type") == type }
    }

    @Test
    fun theSignedInMapDrawsItsGamesPlayerAndSendsAndStopsARoute() {
        // Signed up through the app's own client: the screen finds the session at start.
        runBlocking { registerFreshAccount(api) }
        runApp {
            val seed = onNodeWithTag("seed-map-active-seed").fetchSemanticsNode().config[SemanticsProperties.Text].single().text.removePrefix("Seed: ")
            val game = GameDevice("1.21.11", seed, "0")
            try {
                game.command(runBlocking { api.issueMinecraftPairingCode() }.command)
                // Four blocks a pixel around the centre block 0, 0; heading 90 faces east.
                game.moveTo(80.0, 64.0, -120.0, 90.0)
                waitFor("player") { onAllNodesWithTag("seed-map-player").fetchSemanticsNodes().isNotEmpty() }
                val player = onNodeWithTag("seed-map-player").fetchSemanticsNode().boundsInRoot.center
                assertEquals(411 / 2f + 20f, player.x, 1f)
                assertEquals(891 / 2f - 30f, player.y, 1f)

                openDrawer()
                onNodeWithText("Route planner").performClick()
                waitFor("destination prompt") { onAllNodes(hasText("Long-press a destination")).fetchSemanticsNodes().isNotEmpty() }
                onNodeWithTag("seed-map-canvas").performTouchInput { longClick(center + Offset(0f, -40f)) }
                waitFor("route card") { onAllNodes(hasText(" blocks · North", substring = true)).fetchSemanticsNodes().isNotEmpty() }
                waitFor("online") { onAllNodes(hasText("Online")).fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("Minecraft player · 1.21.11").performScrollTo().performClick()
                // The chosen game gets the structures near its player in its world.
                val scan = received(game, "structure_scan")
                assertEquals(listOf(seed, "0", 500), listOf(scan.getString("seed"), scan.getString("dimension"), scan.getInt("radius")))

                onNodeWithText("Send to game").performScrollTo().performClick()
                val start = received(game, "navigation_start")
                val waypoints = start.getJSONArray("waypoints")
                val destination = waypoints.getJSONObject(waypoints.length() - 1)
                assertEquals(
                    listOf(seed, "0", 0.0, -160.0, "Destination"),
                    listOf(start.getString("seed"), start.getString("dimension"), destination.getDouble("x"), destination.getDouble("z"), destination.getJSONObject("labels").getString("en")),
                )
                waitFor("sent") { ShadowToast.getTextOfLatestToast() == "Route sent to Minecraft" }

                onNodeWithText("Stop").performScrollTo().performClick()
                received(game, "navigation_stop")
                waitFor("stopped") { ShadowToast.getTextOfLatestToast() == "Stopped in-game navigation" }
                onNodeWithTag("seed-map-route").assertDoesNotExist()
            } finally {
                game.quit()
            }
        }
    }
}
