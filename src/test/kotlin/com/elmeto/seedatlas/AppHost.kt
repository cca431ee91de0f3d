package com.elmeto.seedatlas

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SkikoComposeUiTest
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.runSkikoComposeUiTest
import androidx.compose.ui.unit.Density
import org.robolectric.Robolectric

/**
 * Starts MainActivity in Robolectric and composes the content its setContent kept, on a phone's
 * screen of 411 x 891 dp.
 */
@OptIn(ExperimentalTestApi::class)
internal fun runApp(density: Float = 1f, block: SkikoComposeUiTest.(MainActivity) -> Unit) {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    runSkikoComposeUiTest(Size(411f * density, 891f * density), Density(density)) {
        setContent { activity.composeContent!!() }
        block(activity)
    }
}

/** Waits until the map's tiles cover its dark background at every point of a grid over the screen. */
@OptIn(ExperimentalTestApi::class)
internal fun SkikoComposeUiTest.waitForMapTiles() {
    val background = Color(0xFF111827)
    waitUntil("map tiles", 60_000) {
        val pixels = onRoot().captureToImage().toPixelMap()
        (0..10).all { i -> (0..10).all { j -> pixels[(pixels.width - 1) * i / 10, (pixels.height - 1) * j / 10] != background } }
    }
}
