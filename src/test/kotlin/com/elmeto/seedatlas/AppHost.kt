/*
 * Shared test helpers that compose the app, or one composable, in a Skiko test window at phone
 * size, drive the map and drawer through semantics, and wait on pixels or text. runApp builds
 * MainActivity with Robolectric and passes its kept composable to runOnPhone. The test block then
 * calls the other helpers in order: waitForMapTiles before any map tap, then menu or drawer taps.
 * registerFreshAccount goes through the locally started SeedAtlasService and reads the code from
 * its mailbox file.
 */
@file:OptIn(ExperimentalTestApi::class)

package com.elmeto.seedatlas

import android.Manifest
import android.app.Instrumentation
import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SkikoComposeUiTest
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runSkikoComposeUiTest
import androidx.compose.ui.unit.Density
import com.elmeto.seedatlas.data.SeedAtlasApiClient
import com.elmeto.seedatlas.data.SeedAtlasSession
import com.elmeto.seedatlas.service.SeedAtlasService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Composes [content] on a phone's screen of 411 x 891 dp. Compose runs on the desktop UI thread; a
 * Looper there lets its callbacks show Toasts as on Android's main thread.
 */
internal fun runOnPhone(content: @Composable () -> Unit, density: Float = 1f, block: SkikoComposeUiTest.() -> Unit) =
    runSkikoComposeUiTest(Size(411f * density, 891f * density), Density(density)) {
        // Looper.prepare throws if the thread already has a Looper, so it runs only when myLooper
        // is null. Later runs on the same UI thread therefore skip it.
        runOnUiThread { if (Looper.myLooper() == null) Looper.prepare() }
        setContent(content)
        block()
    }

/** Starts MainActivity in Robolectric and composes the content its setContent kept. */
internal fun runApp(density: Float = 1f, block: SkikoComposeUiTest.(MainActivity) -> Unit) {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // composeContent is read only when Compose first composes this lambda, so it must have been
    // set during setup(); the !! fails the test otherwise.
    runOnPhone({ activity.composeContent!!() }, density) { block(activity) }
}

/** Waits until the map's tiles cover its dark background at every point of a grid over the screen. */
internal fun SkikoComposeUiTest.waitForMapTiles() {
    val background = Color(0xFF111827)
    waitUntil("map tiles", 60_000) {
        // Samples an 11 by 11 grid with the corners included. For a capture 411 px wide, i = 5
        // gives x = 410 * 5 / 10 = 205. Any sampled pixel still equal to the background keeps the
        // wait going, for up to 60 s.
        val pixels = onRoot().captureToImage().toPixelMap()
        (0..10).all { i -> (0..10).all { j -> pixels[(pixels.width - 1) * i / 10, (pixels.height - 1) * j / 10] != background } }
    }
}

/** Waits, up to a minute, until a node shows [text]. */
internal fun SkikoComposeUiTest.waitForText(text: String, substring: Boolean = false) =
    waitUntil(text, 60_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

/** Once the map is drawn, picks [action] in its Seed menu and frames the view with [capture]. */
internal fun SkikoComposeUiTest.frameFromSeedMenu(action: String, capture: String) {
    waitForMapTiles()
    onNodeWithText("Seed").performClick()
    onNodeWithText(action).performClick()
    waitForIdle()
    onNodeWithText(capture).performClick()
}

/** Opens the drawer with the map's menu button. */
internal fun SkikoComposeUiTest.openDrawer() {
    onNodeWithContentDescription("Open menu").performClick()
    waitForIdle()
}

/** Registers a fresh account through [api] with the code the service stand-in mails, which signs it in. */
internal suspend fun registerFreshAccount(api: SeedAtlasApiClient): SeedAtlasSession {
    SeedAtlasService.startOnce()
    // Keeps the last nine digits of nanoTime, so names vary from call to call. For example, a
    // nanoTime of 12345678901234 gives u678901234.
    val name = "u${System.nanoTime() % 1_000_000_000}"
    val email = "$name@example.org"
    api.sendRegistrationCode(email, "en")
    // Takes the newest mailbox line for this address and uses its last six characters as the code.
    // last throws NoSuchElementException if no line starts with the address.
    val code = SeedAtlasService.mailbox.readLines().last { it.startsWith("$email ") }.takeLast(6)
    return api.register(name, email, code, "correct horse", "correct horse")
}

/** Opens the map's QR scanner and allows the camera as the user would in Android's permission dialog. */
internal fun SkikoComposeUiTest.openScannerAndAllowCamera(activity: MainActivity) {
    onNodeWithContentDescription("Scan map QR code").performClick()
    onNodeWithText("Allow camera").performClick()
    shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
    // The dialog paused the activity; it resumes once the user has answered.
    Instrumentation().run {
        callActivityOnPause(activity)
        callActivityOnResume(activity)
    }
    waitForIdle()
}
