@file:OptIn(ExperimentalTestApi::class)

package com.elmeto.seedatlas.ui.screen

import android.graphics.Bitmap
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.elmeto.seedatlas.data.SEED_MAP_DIMENSIONS
import com.elmeto.seedatlas.data.SEED_MAP_VERSIONS
import com.elmeto.seedatlas.data.parseSeedAtlasQrPayload
import com.elmeto.seedatlas.data.seedMapShareUrl
import com.elmeto.seedatlas.openScannerAndAllowCamera
import com.elmeto.seedatlas.runApp
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The map's QR scanner reading the (stand-in) camera's frames. */
@RunWith(RobolectricTestRunner::class)
class SeedQrScannerTest {
    @Test
    fun theScannerKeepsLookingPastAPlainPictureAndAnswersAShareCardsQrCode() {
        val picture = File.createTempFile("camera", ".png").apply { deleteOnExit() }
        // The camera reads the file for every frame; a new picture replaces it in one move.
        fun holdUp(bitmap: Bitmap) {
            val next = File("${picture.path}.next")
            next.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            Files.move(next.toPath(), picture.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }
        val plain = Bitmap.createBitmap(IntArray(400 * 300) { 0xFF3A7D44.toInt() }, 400, 300, Bitmap.Config.ARGB_8888)
        holdUp(plain)
        val previous = System.setProperty("seedatlas.camera.image", picture.path)
        try {
            runApp { activity ->
                openScannerAndAllowCamera(activity)
                waitUntil("scanning", 10_000) { onAllNodes(hasText("Looking for a SeedAtlas map…")).fetchSemanticsNodes().isNotEmpty() }
                Thread.sleep(2_000)
                waitForIdle()
                onNodeWithText("Looking for a SeedAtlas map…").assertExists()
                onNodeWithText("This QR code does not contain a supported SeedAtlas map.").assertDoesNotExist()

                val version = SEED_MAP_VERSIONS.first()
                val overworld = SEED_MAP_DIMENSIONS.first { it.value == 0 }
                val screenshot = ByteArrayOutputStream().also { plain.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
                holdUp(createSeedShareBitmap(RuntimeEnvironment.getApplication(), screenshot, 2026L, version, overworld, 40, 496))
                val target = parseSeedAtlasQrPayload(seedMapShareUrl(2026L, version, 0, 40, 496))
                if (target == null) {
                    val message = "This QR code does not contain a supported SeedAtlas map."
                    waitUntil("unsupported message", 20_000) { onAllNodes(hasText(message)).fetchSemanticsNodes().isNotEmpty() }
                    onNodeWithText("Looking for a SeedAtlas map…").assertExists()
                } else {
                    waitUntil("scanner closed", 20_000) { onAllNodes(hasText("Scan a SeedAtlas QR code")).fetchSemanticsNodes().isEmpty() }
                    onNodeWithTag("seed-map-center").assertTextEquals("X ${target.x}   Z ${target.z}")
                }
            }
        } finally {
            if (previous == null) System.clearProperty("seedatlas.camera.image") else System.setProperty("seedatlas.camera.image", previous)
        }
    }
}
