/*
 * Exercises SeedAtlasApiClient against the locally started SeedAtlasService and checks the
 * SharedPreferences file where the client keeps its session cookie and CSRF token. Tests sign in
 * through registered, then edit or remove the stored values to give the client a stale or missing
 * token, and read the file after each call. failure runs a suspend call to completion and returns
 * the SeedAtlasApiException it must throw.
 */
package com.elmeto.seedatlas.data

import android.content.Context
import com.elmeto.seedatlas.registerFreshAccount
import com.elmeto.seedatlas.service.SeedAtlasService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The API client's rules, against the running service stand-in. */
@RunWith(RobolectricTestRunner::class)
class SeedAtlasApiClientTest {
    private val context = RuntimeEnvironment.getApplication()
    private val client = SeedAtlasApiClient(context)
    /**
     * Same file and keys the client uses, so edits made here change what the client sends next.
     */
    private val stored = context.getSharedPreferences("seedatlas_api_session", Context.MODE_PRIVATE)

    @Before
    fun startService() = SeedAtlasService.startOnce()

    /**
     * assertThrows fails the test if the call returns normally or throws a different type.
     */
    private fun failure(call: suspend () -> Any?): SeedAtlasApiException =
        assertThrows(SeedAtlasApiException::class.java) { runBlocking { call() } }

    // Registers a fresh account with the code the stand-in mails, which signs the client in.
    private fun registered(): SeedAtlasSession = runBlocking { registerFreshAccount(client) }

    @Test
    fun aReplyThatIsNotJsonFailsWithItsStatus() {
        // A submission's screenshot is served as WebP bytes: a 200 reply that is not JSON.
        registered()
        // The screenshot bytes give the submission a screenshotUrl to fetch below.
        runBlocking { client.submitSeed(SeedAtlasSubmissionRequest("42", "java", "1.21", 8, -8, "Cliff", "", "", byteArrayOf(1, 2, 3))) }
        val screenshot = runBlocking { client.dashboard() }.dashboard!!.submissions.first().screenshotUrl
        // Stripping the host leaves a path, and baseUrl puts the same host back, so request
        // fetches the screenshot itself.
        val notJson = failure { client.request(screenshot.removePrefix("https://service.example"), baseUrl = "https://service.example") }
        assertEquals(200, notJson.status)
        assertEquals("The server returned an invalid response.", notJson.message)
    }

    @Test
    fun a401ClearsTheStoredSession() {
        registered()
        // A token the service does not accept makes the next CSRF call come back 401.
        stored.edit().putString("csrf_token", "stale").apply()

        assertEquals(401, failure { client.issueMinecraftPairingCode() }.status)
        assertNull(stored.getString("session_cookie", null))
        assertNull(stored.getString("csrf_token", null))
        assertFalse(runBlocking { client.session() }.authenticated)
    }

    @Test
    fun aCsrfCallWithNoStoredTokenFailsBeforeSending() {
        registered()
        // Only the token is removed; the cookie stays, so the session stays valid on the service.
        stored.edit().remove("csrf_token").apply()

        assertEquals(401, failure { client.issueMinecraftPairingCode() }.status)
        // Had it been sent, the stand-in's 401 would have cleared the cookie and ended the session.
        assertNotNull(stored.getString("session_cookie", null))
        assertTrue(runBlocking { client.dashboard() }.authenticated)
    }

    @Test
    fun theSessionCookieAndANewCsrfAreKept() {
        val signedOut = runBlocking { client.session() }
        // Even a signed-out session call stores a cookie and its CSRF token.
        val firstCookie = stored.getString("session_cookie", null)
        assertNotNull(firstCookie)
        assertEquals(signedOut.csrf, stored.getString("csrf_token", null))

        val signedIn = registered()

        assertTrue(signedIn.authenticated)
        // Signing in replaces both the cookie and the token; the CSRF call at the end succeeds
        // only with the new pair.
        assertNotEquals(firstCookie, stored.getString("session_cookie", null))
        assertNotEquals(signedOut.csrf, signedIn.csrf)
        assertEquals(signedIn.csrf, stored.getString("csrf_token", null))
        // The stand-in accepts a CSRF call only with the new session's cookie and token.
        runBlocking { client.issueMinecraftPairingCode() }
    }
}
