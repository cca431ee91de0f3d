package com.elmeto.seedatlas.data

import com.elmeto.seedatlas.service.SeedAtlasService
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's HTTPS calls reach the service stand-in by the real host name, through the build's JVM
 * settings alone (hosts file and trust store): no address or certificate is set in code.
 */
@RunWith(RobolectricTestRunner::class)
class ServiceReachabilityTest {
    @Before
    fun startService() = SeedAtlasService.startOnce()

    @Test
    fun httpsUrlConnectionGetsASessionAndItsCookie() {
        val connection = URL("https://service.example/api/v1/session").openConnection() as HttpsURLConnection
        val reply = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })

        assertEquals(200, connection.responseCode)
        assertTrue(reply.getBoolean("ok"))
        assertFalse(reply.getBoolean("authenticated"))
        assertTrue(connection.getHeaderField("Set-Cookie").startsWith("seedatlas_admin="))
    }

    @Test
    fun okHttpGetsTheUpdateChannel() {
        val request = Request.Builder().url("https://service.example/api/v1/app-update?channel=domestic&versionCode=14").build()
        val reply = OkHttpClient().newCall(request).execute().use { JSONObject(it.body!!.string()) }

        assertTrue(reply.getBoolean("updateAvailable"))
        assertTrue(reply.getString("downloadUrl").startsWith("https://"))
    }
}
