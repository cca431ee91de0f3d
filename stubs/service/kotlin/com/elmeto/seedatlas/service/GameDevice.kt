package com.elmeto.seedatlas.service

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Stand-in for the game mod, the game's side of the live link (it runs inside the game, which is not
 * built here): the in-game command `/seedatlas pair CODE` pairs it with the user who issued the
 * code and connects it; it reports the player's position in the world it plays ([seed] as decimal
 * text, [dimension] as the map's number: "0" Overworld, "-1" Nether, "1" End) and records every
 * message the service sends it in [received].
 * Protocol: ServiceRealtime.
 */
internal class GameDevice(private val gameVersion: String, private val seed: String, private val dimension: String) {
    val received = LinkedBlockingQueue<JSONObject>()
    var deviceId = ""
        private set
    private var socket: WebSocket? = null

    /** Runs the in-game command `/seedatlas pair CODE`; returns the service's first answer. */
    fun command(line: String): JSONObject {
        val hello = JSONObject().put("pairingCode", line.substringAfter("/seedatlas pair ").trim())
        val request = Request.Builder().url("wss://service.example/api/v1/minecraft/device").build()
        socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
                hello.put("type", "device_hello").put("protocol", 1).put("gameVersion", gameVersion)
                    .put("modVersion", MOD_VERSION).put("seed", seed).put("dimension", dimension)
                webSocket.send(hello.toString())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                received.add(JSONObject(text))
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }
        })
        return next().also { deviceId = it.optString("deviceId") }
    }

    /** Reports where the player stands, as the mod does while the game runs. */
    fun moveTo(x: Double, y: Double, z: Double, heading: Double) {
        val position = JSONObject().put("type", "player_position").put("protocol", 1).put("seed", seed)
            .put("dimension", dimension).put("x", x).put("y", y).put("z", z).put("heading", heading)
        socket?.send(position.toString())
    }

    /** The next message received, waiting up to 10 seconds. */
    fun next(): JSONObject = received.poll(10, TimeUnit.SECONDS) ?: error("nothing received")

    /** Leaves the game: closes the socket. */
    fun quit() {
        socket?.close(1000, "game_closed")
    }

    private companion object {
        const val MOD_VERSION = "1.0.0"
        val client = OkHttpClient()
    }
}
