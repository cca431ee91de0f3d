/*
 * Feeds the map's QR scanner pictures through the camera installed for tests, which re-reads the
 * image file named by the seedatlas.camera.image property for every frame. First it shows a
 * single-colour picture, which must leave the scanner looking, with no error. Then the file is
 * swapped for a share card rendered for seed 2026. The scanner must either open that map or report
 * it unsupported, whichever the app's own parser decides for the card's share URL. The property is
 * cleared in finally, so later tests see no camera.
 */
@file:OptIn(ExperimentalTestApi::class)

package com.elmeto.seedatlas.ui.screen

import android.graphics.Bitmap
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import com.elmeto.seedatlas.data.SEED_MAP_DIMENSIONS
import com.elmeto.seedatlas.data.SEED_MAP_VERSIONS
import com.elmeto.seedatlas.data.parseSeedAtlasQrPayload
import com.elmeto.seedatlas.data.seedMapShareUrl
import com.elmeto.seedatlas.openScannerAndAllowCamera
import com.elmeto.seedatlas.runApp
import com.elmeto.seedatlas.waitForText
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The map's QR scanner reading the (stand-in) camera's frames. */
@RunWith(RobolectricTestRunner::class)
class SeedQrScannerTest {
    @Test
    fun theScannerKeepsLookingPastAPlainPictureAndAnswersAShareCardsQrCode() {
        // The temporary picture is removed when the JVM exits.
        val picture = File.createTempFile("camera", ".png").apply { deleteOnExit() }
        // The camera reads the file for every frame.
        fun holdUp(bitmap: Bitmap) = picture.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val plain = Bitmap.createBitmap(IntArray(400 * 300) { 0xFF3A7D44.toInt() }, 400, 300, Bitmap.Config.ARGB_8888)
        holdUp(plain)
        // Set before runApp, because the camera manager lists a camera only while this property
        // names a file.
        System.setProperty("seedatlas.camera.image", picture.path)
        try {
            runApp { activity ->
                val looking = "Looking for a SeedAtlas map…"
                val unsupported = "This QR code does not contain a supported SeedAtlas map."
                fun shows(text: String) = onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
                openScannerAndAllowCamera(activity)
                waitForText(looking)
                // Lets the scanner see about twenty frames of the plain picture (one arrives every
                // 100 ms) before checking that it is still looking.
                Thread.sleep(2_000)
                waitForIdle()
                // Both flags are compared together, so a failure shows which of the two texts was
                // wrong.
                assertEquals(listOf(true, false), listOf(shows(looking), shows(unsupported)))

                val version = SEED_MAP_VERSIONS.first()
                val screenshot = ByteArrayOutputStream().also { plain.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
                // Rewriting the file changes the next frames. The card uses the plain picture as
                // its screenshot, seed 2026, the first version and dimension, and position 40,
                // 496.
                holdUp(createSeedShareBitmap(RuntimeEnvironment.getApplication(), screenshot, 2026L, version, SEED_MAP_DIMENSIONS.first(), 40, 496))
                val target = parseSeedAtlasQrPayload(seedMapShareUrl(2026L, version, SEED_MAP_DIMENSIONS.first().value, 40, 496))
                // The expected outcome follows the app's own parser. If it rejects the card's URL,
                // the scanner must show the unsupported message and keep looking. Otherwise it
                // must close and centre the map on the parsed X and Z.
                if (target == null) {
                    waitForText(unsupported)
                    assertTrue(shows(looking))
                } else {
                    // The scanner counts as closed once its title "Scan a SeedAtlas QR code" is
                    // gone; the wait allows up to 20 seconds.
                    waitUntil("scanner closed", 20_000) { !shows("Scan a SeedAtlas QR code") }
                    onNodeWithTag("seed-map-center").assertTextEquals("X ${target.x}   Z ${target.z}")
                }
            }
        } finally {
            // Cleared even when an assertion fails, so no camera lingers for other tests.
            System.clearProperty("seedatlas.camera.image")
        }
    }
}
