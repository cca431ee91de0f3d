/*
 * Checks the share card image and two app flows that frame the map from the Seed menu: sharing an
 * image and submitting a community seed. The card test renders a screenshot of one solid colour
 * into the card and decodes its QR code with ZXing. It compares the decoded link with
 * seedMapShareUrl for the same seed, version, dimension and position. The app tests drive the UI
 * through runApp, then check the toasts and started activities that Robolectric records, and for
 * the submission the server's dashboard for the same account.
 */
@file:OptIn(ExperimentalTestApi::class)

package com.elmeto.seedatlas.ui.screen

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.elmeto.seedatlas.data.SEED_MAP_DIMENSIONS
import com.elmeto.seedatlas.data.SEED_MAP_VERSIONS
import com.elmeto.seedatlas.data.SeedAtlasApiClient
import com.elmeto.seedatlas.data.seedMapShareUrl
import com.elmeto.seedatlas.frameFromSeedMenu
import com.elmeto.seedatlas.registerFreshAccount
import com.elmeto.seedatlas.runApp
import com.elmeto.seedatlas.waitForText
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The map's share card and community seed submission, framed from the Seed menu. */
@RunWith(RobolectricTestRunner::class)
class SeedMapShareAndSubmitTest {
    @Test
    fun theShareCardHoldsAQrCodeOfTheMapLink() {
        val version = SEED_MAP_VERSIONS.first()
        // Dimension -1 is picked from the list and passed through to the link.
        val nether = SEED_MAP_DIMENSIONS.first { it.value == -1 }
        // A 400 by 300 opaque PNG of one colour, so any pixel in the map area can be checked
        // against that colour.
        val screenshot = ByteArrayOutputStream().also {
            Bitmap.createBitmap(IntArray(400 * 300) { 0xFF3A7D44.toInt() }, 400, 300, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // Seed -42 at position (1200, -340); the same values build the expected link below.
        val card = createSeedShareBitmap(RuntimeEnvironment.getApplication(), screenshot, -42L, version, nether, 1200, -340)
        // The screenshot fills the card's width at its own aspect, above the plate.
        assertEquals(1080 to 810 + 420, card.width to card.height)
        val pixels = IntArray(card.width * card.height).also { card.getPixels(it, 0, card.width, 0, 0, card.width, card.height) }
        // The map area holds the screenshot's colour, the plate below it the plate's.
        assertEquals(0xFF3A7D44.toInt() to 0xFF172033.toInt(), pixels[405 * card.width + 540] to pixels[(810 + 10) * card.width + 10])
        // The reader decodes the whole card and finds the QR code inside it.
        val text = MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(card.width, card.height, pixels)))).text
        assertEquals(seedMapShareUrl(-42L, version, -1, 1200, -340), text)
    }

    @Test
    fun shareFramesTheMapAndTheReadyImageIsSavedAndShared() = runApp { activity ->
        frameFromSeedMenu("Share", "Create share image")
        waitForText("Map image ready")
        onNodeWithContentDescription("SeedAtlas map image").assertExists()

        // Saving first gives the later share a stored image to point to.
        onNodeWithText("Save image").performClick()
        assertEquals("Image saved to Pictures/SeedAtlas.", ShadowToast.getTextOfLatestToast())
        onNodeWithText("Share image").performClick()
        // Sharing starts a chooser that wraps a send intent.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/png", send.type)
        // The share grants the image saved a moment ago, and carries the seed and link as text.
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        // The read grant lets the receiving app open the image URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The text carries position 0, 0 and dimension 0 as query parameters.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("?x=0&z=0&dimension=0"))
    }

    @Test
    fun aFramedViewIsSubmittedAndWaitsInReviewOnTheDashboard() {
        val api = SeedAtlasApiClient(RuntimeEnvironment.getApplication())
        // The account is registered before the app starts, so the submission runs signed in with a
        // profile name.
        runBlocking { registerFreshAccount(api) }
        runApp {
            frameFromSeedMenu("Submit seed", "Use this view")
            waitForText("Community seed submission")
            onNodeWithContentDescription("Selected map capture").assertExists()
            onNodeWithText("Submitting with your profile name", substring = true).assertExists()
            onNode(hasSetTextAction() and hasText("Title")).performTextReplacement("Twin villages")
            onNodeWithText("Submit for review").performClick()
            // Polls the latest toast for up to 20 seconds, until the server's reply is shown.
            waitUntil("server message", 20_000) { ShadowToast.getTextOfLatestToast() == "Thanks! Your seed is in review." }
            waitForIdle()
            // A successful submission closes the sheet.
            onNodeWithText("Community seed submission").assertDoesNotExist()
        }
        // The same client reads back the account's only submission.
        val submission = runBlocking { api.dashboard() }.dashboard!!.submissions.single()
        // The submission waits as pending, at the framed position 0, 0.
        assertEquals(listOf("Twin villages", "pending", 0, 0), listOf(submission.title, submission.status, submission.x, submission.z))
    }
}
