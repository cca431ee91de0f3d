@file:OptIn(ExperimentalTestApi::class)

package com.elmeto.seedatlas

import androidx.compose.ui.graphics.asSkiaBitmap
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onRoot
import java.io.File
import org.jetbrains.skia.Image
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command (`mvn -B test -Pstart`; the normal test run leaves this class
 * out): launches MainActivity through Robolectric, composes its content at a phone's size and
 * saves what the screen shows to target/start-screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() = runApp(density = 2.625f) {
        waitForMapTiles()
        val image = Image.makeFromBitmap(onRoot().captureToImage().asSkiaBitmap())
        File("target/start-screenshot.png").writeBytes(image.encodeToData()!!.bytes)
        println("Screenshot: ${File("target/start-screenshot.png").absolutePath}")
    }
}
