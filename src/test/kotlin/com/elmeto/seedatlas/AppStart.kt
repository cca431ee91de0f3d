/*
 * Runs the app once at a real phone density and writes PNG screenshots of what it shows; it makes
 * no assertions. The local save captures the root node, turns it into a Skia image and encodes it
 * to a file.
 */
@file:OptIn(ExperimentalTestApi::class)

package com.elmeto.seedatlas

import androidx.compose.ui.graphics.asSkiaBitmap
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onRoot
import com.elmeto.seedatlas.service.SeedAtlasService
import java.io.File
import org.jetbrains.skia.Image
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command (`mvn -B test -Pstart`; the normal test run leaves this class
 * out): starts the web service stand-in, launches MainActivity through Robolectric (the native
 * world generator stand-in loads from the build's library path), composes its content at a phone's
 * size and saves what the screen shows, once the map's tiles are drawn, to
 * target/start-screenshot.png. With -Dseedatlas.camera.image=<picture> it then opens the map's QR
 * scanner, allows the camera, and saves what the scan ends in to target/scan-screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        SeedAtlasService.startOnce()
        // 2.625 is the density, so the window is 411 * 2.625 by 891 * 2.625, about 1079 by 2339
        // pixels.
        runApp(density = 2.625f) { activity ->
            fun save(name: String) {
                val image = Image.makeFromBitmap(onRoot().captureToImage().asSkiaBitmap())
                // encodeToData with no format argument encodes PNG, and the !! fails the run if
                // encoding returns null. writeBytes throws if the target directory does not exist.
                File("target/$name.png").writeBytes(image.encodeToData()!!.bytes)
            }
            waitForMapTiles()
            save("start-screenshot")
            // With a picture in front of the stand-in camera, the map's QR scanner reads it.
            if (!System.getProperty("seedatlas.camera.image").isNullOrEmpty()) {
                openScannerAndAllowCamera(activity)
                // The fixed five-second sleep gives the scanner time to read the picture.
                // waitForIdle then lets the resulting recomposition finish before the capture.
                Thread.sleep(5_000)
                waitForIdle()
                save("scan-screenshot")
            }
        }
    }
}
