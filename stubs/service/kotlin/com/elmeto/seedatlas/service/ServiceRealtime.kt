/*
 * Devices and viewers are only touched under the store's lock: dispatch already holds it when a
 * socket is opened, and onMessage and gone take it again. A device counts as online from its
 * accepted hello until its socket closes or fails, when gone drops it and tells its owner's
 * viewers. Navigation is checked against the device's last position, or its hello until a position
 * arrives, so a world change takes effect with the next position. Text that does not parse, or
 * lacks protocol 1, is answered with an error and the socket is closed with 1008.
 */
package com.elmeto.seedatlas.service

import java.util.UUID
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * The service stand-in's live link (see SeedAtlasService) between the app's map, the viewer, and the
 * game mod, the device, over web sockets on the same server. Every message is a JSON object with
 * `type` and `"protocol": 1`.
 * - The viewer opens wss://service.example/api/v1/minecraft/realtime and sends `viewer_hello`
 *   {viewerToken} with a token from POST /minecraft/realtime-token; it gets `viewer_ready` {devices,
 *   positions}, then `device_online`, `device_offline` and `player_position` of its user's devices.
 *   Its `navigation_start`, `navigation_stop` and `structure_scan` go to the device named by
 *   `deviceId` when that device is online and, but for a stop, in the world (seed, dimension) it
 *   last reported; navigation is answered with `navigation_delivery` {ok, stopped, code:
 *   device_offline | world_mismatch} or, for a stop that went through, `navigation_stopped`.
 * - The device opens wss://service.example/api/v1/minecraft/device and sends `device_hello`
 *   {pairingCode (from `/seedatlas pair CODE`), gameVersion, modVersion, seed, dimension}; it gets
 *   `device_ready` {deviceId}, then sends `player_position` {x, y, z, heading, seed, dimension}.
 * A bad token, code or protocol is answered with `error` {code} and the socket is closed.
 */
internal class ServiceRealtime(private val store: ServiceStore) {
    /** A connected game: its owner, the hello it sent, its socket and the position it last sent. */
    private class Device(val owner: Long, val hello: JSONObject, val socket: WebSocket) {
        val id = UUID.randomUUID().toString()
        var position: JSONObject? = null

        fun json(): JSONObject = JSONObject().put("deviceId", id)
            .put("gameVersion", hello.optString("gameVersion"))
            .put("modVersion", hello.optString("modVersion"))
    }

    private val devices = mutableListOf<Device>()
    private val viewers = mutableMapOf<WebSocket, Long>()

    /** The listener for a web socket opened at [path], if it is one of the two above. */
    fun listener(path: String): WebSocketListener? = when (path) {
        "/api/v1/minecraft/realtime" -> Link(::viewerMessage)
        "/api/v1/minecraft/device" -> Link(::deviceMessage)
        else -> null
    }

    private inner class Link(private val handle: (WebSocket, JSONObject) -> Unit) : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(store) {
            val message = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            if (message.optInt("protocol") != 1) deny(webSocket, "unsupported_protocol") else handle(webSocket, message)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            gone(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)
    }

    private fun gone(socket: WebSocket): Unit = synchronized(store) {
        viewers.remove(socket)
        val device = devices.firstOrNull { it.socket == socket } ?: return
        devices.remove(device)
        tell(device.owner, message("device_offline").put("deviceId", device.id))
    }

    private fun viewerMessage(socket: WebSocket, message: JSONObject) {
        val type = message.optString("type")
        if (type == "viewer_hello") {
            val owner = store.realtimeOwner(message.optString("viewerToken")) ?: return deny(socket, "unauthorized")
            viewers[socket] = owner
            val online = devices.filter { it.owner == owner }
            val ready = message("viewer_ready")
                .put("devices", JSONArray(online.map { it.json() }))
                .put("positions", JSONArray(online.mapNotNull { it.position }))
            socket.send(ready.toString())
            return
        }
        val owner = viewers[socket] ?: return deny(socket, "unauthorized")
        if (type !in setOf("navigation_start", "navigation_stop", "structure_scan")) return
        val device = devices.firstOrNull { it.owner == owner && it.id == message.optString("deviceId") }
        val world = device?.position ?: device?.hello
        val code = when {
            device == null -> "device_offline"
            type != "navigation_stop" && listOf("seed", "dimension").any { message.optString(it) != world?.optString(it) } -> "world_mismatch"
            else -> ""
        }
        if (code.isEmpty()) device?.socket?.send(message.toString())
        // Scans are sent as the player moves and get no answer.
        val reply = when {
            type == "structure_scan" -> return
            code.isEmpty() && type == "navigation_stop" -> message("navigation_stopped")
            else -> message("navigation_delivery").put("ok", code.isEmpty()).put("stopped", type == "navigation_stop").put("code", code)
        }
        socket.send(reply.put("deviceId", message.optString("deviceId")).toString())
    }

    private fun deviceMessage(socket: WebSocket, message: JSONObject) {
        when (message.optString("type")) {
            "device_hello" -> {
                val owner = store.pair(message.optString("pairingCode")) ?: return deny(socket, "unauthorized")
                val device = Device(owner, message, socket).also(devices::add)
                socket.send(message("device_ready").put("deviceId", device.id).toString())
                tell(device.owner, device.json().put("type", "device_online"))
            }
            "player_position" -> {
                val device = devices.firstOrNull { it.socket == socket } ?: return deny(socket, "unauthorized")
                val position = message("player_position")
                    .put("deviceId", device.id)
                    .put("gameVersion", device.hello.optString("gameVersion"))
                    .put("receivedAt", System.currentTimeMillis())
                listOf("seed", "dimension", "x", "y", "z", "heading").forEach { position.put(it, message.opt(it)) }
                device.position = position
                tell(device.owner, position)
            }
        }
    }

    /** Sends [message] to every viewer of the user [owner]. */
    private fun tell(owner: Long, message: JSONObject) =
        viewers.filterValues { it == owner }.keys.forEach { it.send(message.toString()) }

    private fun deny(socket: WebSocket, code: String) {
        socket.send(message("error").put("code", code).toString())
        socket.close(1008, code)
    }

    private fun message(type: String): JSONObject = JSONObject().put("type", type).put("protocol", 1)
}
