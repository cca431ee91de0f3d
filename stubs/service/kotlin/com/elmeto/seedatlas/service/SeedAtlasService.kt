/*
 * Requests take one path: startOnce builds a TLS context from service.p12 and starts a
 * MockWebServer, and its dispatcher, holding the store's lock, upgrades the two live-link paths to
 * web sockets, serves stored screenshots, and wraps any other request in a ServiceCall for
 * ServiceStore.handle. A Refusal thrown below becomes a JSON reply with its status and "ok":
 * false. The call may swap its session, so the dispatcher compares the session id with the
 * incoming cookie afterwards and sets the cookie only when they differ. publishRelease takes the
 * same lock, so it never runs in the middle of a request.
 */
package com.elmeto.seedatlas.service

import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject

/**
 * Stand-in for the app's web service at https://service.example (the JSON API under /api/v1 and the
 * seed details under /api/seed-details), which cannot be reached from here. It is an HTTPS server on
 * 127.0.0.1:443 that keeps accounts, sessions, markers, favorites and the community seed library in
 * memory, and relays the live link between the app and the game (ServiceRealtime, GameDevice). The app reaches it through JVM settings alone, made by the build in target/service: a hosts
 * file mapping service.example to 127.0.0.1 (-Djdk.net.hosts.file) and a trust store holding the
 * server's self-signed certificate (-Djavax.net.ssl.trustStore). Mail (registration codes, email
 * confirmation links) is appended to mail.txt in that folder and printed.
 */
object SeedAtlasService {
    private const val STARTED_PROPERTY = "seedatlas.service.started"

    // The build makes service.p12 with this password (pom.xml, server.storepass).
    private val storePassword = "seedatlas".toCharArray()

    /** The build's folder holding the key store and the mailbox (pom.xml, server.dir). */
    val directory = File(System.getProperty("seedatlas.service.dir", "target/service"))

    /** Where the stand-in "mails": one line per message, the address first. */
    val mailbox = File(directory, "mail.txt")

    private val store = ServiceStore(mailbox)

    /**
     * Publishes a release on an update channel, replacing the channel's entry: the fields of
     * app-update.json, plus `"maintenance": true` while the channel is being republished, when the
     * service refuses update checks with 503.
     */
    fun publishRelease(channel: String, release: JSONObject) = synchronized(store) { store.publishRelease(channel, release) }

    /**
     * Starts the server unless this JVM already did. The guard is a system property, because test
     * runners may load this object again in another class loader; when port 443 is already taken by
     * another process, that server is used.
     */
    fun startOnce(): Unit = synchronized(System.getProperties()) {
        if (System.getProperty(STARTED_PROPERTY) != null) return
        val server = MockWebServer()
        server.useHttps(sslContext().socketFactory, false)
        server.dispatcher = ServiceDispatcher(store)
        try {
            server.start(InetAddress.getByName("127.0.0.1"), 443)
        } catch (error: BindException) {
            println("[service] cannot bind 127.0.0.1:443 (${error.message}); using the server already there")
        }
        System.setProperty(STARTED_PROPERTY, "true")
    }

    private fun sslContext(): SSLContext {
        val keys = KeyStore.getInstance("PKCS12")
        File(directory, "service.p12").inputStream().use { keys.load(it, storePassword) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, storePassword) }
            .keyManagers
        return SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
    }
}

/** A refused call: its HTTP status and the message the client shows. */
internal class Refusal(val status: Int, message: String) : Exception(message)

internal fun refuse(status: Int, message: String): Nothing = throw Refusal(status, message)

/** One request as the store sees it: route ("GET /api/v1/session"), query, JSON body, session. */
internal class ServiceCall(
    val route: String,
    private val request: RecordedRequest,
    val body: JSONObject,
    var session: ServiceSession,
) {
    fun query(name: String): String = request.requestUrl?.queryParameter(name).orEmpty()

    val csrfHeader: String? get() = request.getHeader("X-CSRF-Token")
}

/** A browser-style session behind the `seedatlas_admin` cookie, with its CSRF token. */
internal class ServiceSession(val id: String, val csrf: String, val account: ServiceAccount?)

/**
 * Turns HTTP requests into store calls: finds or opens the session from the cookie, answers JSON
 * with `"ok"`, sets the cookie when the session changed, and serves uploaded screenshots; opens the
 * live link's web sockets (ServiceRealtime).
 */
private class ServiceDispatcher(private val store: ServiceStore) : Dispatcher() {
    private val realtime = ServiceRealtime(store)

    override fun dispatch(request: RecordedRequest): MockResponse = synchronized(store) {
        val path = request.requestUrl?.encodedPath.orEmpty()
        realtime.listener(path)?.let { return MockResponse().withWebSocketUpgrade(it) }
        store.screenshot(path)?.let { bytes ->
            return MockResponse().setHeader("Content-Type", "image/webp").setBody(Buffer().write(bytes))
        }
        val cookie = request.getHeader("Cookie").orEmpty().split(';').map(String::trim)
            .firstOrNull { it.startsWith("$SESSION_COOKIE=") }
            ?.substringAfter('=')
        val call = ServiceCall(
            route = "${request.method} $path",
            request = request,
            body = runCatching { JSONObject(request.body.readUtf8()) }.getOrDefault(JSONObject()),
            session = store.session(cookie),
        )
        val (status, reply) = try {
            200 to store.handle(call).put("ok", true)
        } catch (refusal: Refusal) {
            refusal.status to JSONObject().put("ok", false).put("message", refusal.message)
        }
        val response = MockResponse()
            .setResponseCode(status)
            .setHeader("Content-Type", "application/json; charset=utf-8")
            .setBody(reply.toString())
        if (call.session.id != cookie) {
            response.addHeader("Set-Cookie", "$SESSION_COOKIE=${call.session.id}; Path=/; Secure; HttpOnly; SameSite=Lax")
        }
        return response
    }

    private companion object {
        const val SESSION_COOKIE = "seedatlas_admin"
    }
}
