/*
 * Keeps a viewer WebSocket open to a realtime endpoint, mirrors the devices and player positions
 * it reports, and sends navigation and structure-scan commands to one device. connect opens a
 * socket and tags it with a generation number. The socket callbacks parse text frames and pass
 * them to the main thread, where handleMessage updates the two maps and publish gives the listener
 * a fresh state snapshot. connect and close both bump the generation, so callbacks from an earlier
 * socket are dropped. Each send returns whether OkHttp queued the frame, and structure scans are
 * deduplicated by a signature string.
 */
package com.elmeto.seedatlas.data

import android.os.Handler
import android.os.Looper
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

internal class SeedAtlasMinecraftRealtimeClient {
    /**
     * Socket-driven callbacks arrive through the main-thread handler, while the state reports made
     * directly by connect and close run on the caller's thread.
     */
    interface Listener {
        fun onStateChanged(state: SeedAtlasMinecraftRealtimeState)
        fun onNavigationDelivery(success: Boolean, stopped: Boolean, code: String)
        fun onReconnectRequested()
    }

    /**
     * Incoming messages and disconnects are posted here, so the device and position maps are only
     * mutated from the main thread by those paths.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A read timeout of zero disables it, so a long-lived socket that stays silent is not dropped
     * for inactivity.
     */
    private val httpClient =
        OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .writeTimeout(12, TimeUnit.SECONDS)
            .build()
    /**
     * Keyed by deviceId; a LinkedHashMap keeps first-arrival order, and re-putting an existing id
     * keeps its original slot in the published list.
     */
    private val devices = linkedMapOf<String, SeedAtlasMinecraftDevice>()
    private val positions = linkedMapOf<String, SeedAtlasMinecraftPlayerPosition>()
    private var listener: Listener? = null
    /**
     * Signature of the last scan that was queued successfully; connect and close reset it, so the
     * first scan after either one is always sent.
     */
    private var lastStructureDeliverySignature = ""
    @Volatile private var socket: WebSocket? = null
    // Bumped on every connect/close so callbacks from stale sockets are ignored.
    @Volatile private var generation: Long = 0

    /**
     * close(notify = false) comes first so the listener sees "connecting" rather than a
     * disconnected state in between.
     */
    fun connect(token: SeedAtlasMinecraftRealtimeToken, listener: Listener) {
        close(notify = false)
        this.listener = listener
        devices.clear()
        positions.clear()
        lastStructureDeliverySignature = ""
        listener.onStateChanged(SeedAtlasMinecraftRealtimeState(connecting = true))
        // Each socket's callbacks capture this value and compare it with the current generation
        // before doing anything.
        val currentGeneration = ++generation
        socket = httpClient.newWebSocket(
            Request.Builder().url(token.endpoint).build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    if (currentGeneration != generation) return
                    // The hello carrying the viewer token is the first frame this client writes on
                    // each new socket.
                    webSocket.send(
                        JSONObject()
                            .put("type", "viewer_hello")
                            .put("protocol", 1)
                            .put("viewerToken", token.token)
                            .toString(),
                    )
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    if (currentGeneration != generation) return
                    // Frames that are not valid JSON objects are silently ignored.
                    val message = runCatching { JSONObject(text) }.getOrNull() ?: return
                    mainHandler.post {
                        // Checked again on the main thread, because close or connect may run
                        // between posting and execution.
                        if (currentGeneration == generation) handleMessage(message)
                    }
                }

                // A normal close reports an empty error code and a failure reports
                // "connection_failed"; both end in a reconnect request.
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    disconnectFromCallback(currentGeneration, errorCode = "")
                }

                override fun onFailure(
                    webSocket: WebSocket,
                    throwable: Throwable,
                    response: Response?,
                ) {
                    disconnectFromCallback(currentGeneration, "connection_failed")
                }
            },
        )
    }

    fun close(notify: Boolean = true) {
        // Bumping before closing means the onClosed callback for this socket fails the generation
        // check, so a deliberate close never triggers onReconnectRequested.
        generation += 1
        socket?.close(1000, "viewer_close")
        socket = null
        devices.clear()
        positions.clear()
        lastStructureDeliverySignature = ""
        if (notify) listener?.onStateChanged(SeedAtlasMinecraftRealtimeState())
    }

    fun sendNavigation(
        deviceId: String,
        seed: String,
        dimension: String,
        waypoints: List<SeedAtlasMinecraftNavigationWaypoint>,
    ): Boolean {
        // Requires 1 to 48 waypoints and a non-blank device id; anything else returns false
        // without touching the socket.
        if (deviceId.isBlank() || waypoints.isEmpty() || waypoints.size > 48) {
            return false
        }
        val waypointArray =
            JSONArray().apply {
                waypoints.forEach { waypoint ->
                    put(
                        JSONObject()
                            .put("x", waypoint.x)
                            .put("y", waypoint.y ?: JSONObject.NULL)
                            .put("z", waypoint.z)
                            .put(
                                "labels",
                                JSONObject()
                                    .put("zh_cn", waypoint.simplifiedChineseLabel)
                                    .put("en", waypoint.englishLabel),
                            ),
                    )
                }
            }
        // False when there is no socket; true only means the frame was queued, and the outcome
        // comes later as a navigation_delivery message.
        return socket?.send(
            JSONObject()
                .put("type", "navigation_start")
                .put("protocol", 1)
                .put("deviceId", deviceId)
                .put("seed", seed)
                .put("dimension", dimension)
                .put("waypoints", waypointArray)
                .toString(),
        ) ?: false
    }

    /**
     * Unlike sendNavigation, this does not check deviceId.
     */
    fun stopNavigation(deviceId: String): Boolean =
        socket?.send(
            JSONObject()
                .put("type", "navigation_stop")
                .put("protocol", 1)
                .put("deviceId", deviceId)
                .toString(),
        ) ?: false

    fun sendStructureAwareness(
        deviceId: String,
        seed: String,
        dimension: String,
        structures: List<SeedAtlasMinecraftNearbyStructure>,
        discoveries: List<SeedAtlasMinecraftNearbyDiscovery> = emptyList(),
        radius: Int = MINECRAFT_STRUCTURE_SENSING_RADIUS,
    ): Boolean {
        // There is no lower bound, so an empty scan with no structures and no discoveries is still
        // sent.
        if (deviceId.isBlank() ||
            structures.size > MINECRAFT_STRUCTURE_SENSING_LIMIT ||
            discoveries.size > MINECRAFT_DISCOVERY_SENSING_LIMIT
        ) {
            return false
        }
        // Identical scans are not re-sent once delivered.
        val signature = buildString {
            // For example, device "d1", seed "42", dimension "overworld" and a village at (100,
            // -200) give "d1:42:overworld|village:100:-200". Distance, labels and radius are not
            // part of the signature, so a scan that differs only in those counts as identical.
            append(deviceId)
            append(':')
            append(seed)
            append(':')
            append(dimension)
            structures.forEach { structure ->
                append('|')
                append(structure.type)
                append(':')
                append(structure.x)
                append(':')
                append(structure.z)
            }
            discoveries.forEach { discovery ->
                append('|')
                append(discovery.kind)
                append(':')
                append(discovery.id)
                append(':')
                append(discovery.x)
                append(':')
                append(discovery.z)
            }
        }
        // A duplicate reports true, so callers cannot tell whether it was skipped or sent.
        if (signature == lastStructureDeliverySignature) return true
        val structureArray =
            JSONArray().apply {
                structures.forEach { structure ->
                    put(
                        JSONObject()
                            .put("type", structure.type)
                            .put("x", structure.x)
                            .put("z", structure.z)
                            .put("distance", structure.distance)
                            .put(
                                "labels",
                                JSONObject()
                                    .put("zh_cn", structure.simplifiedChineseLabel)
                                    .put("en", structure.englishLabel),
                            ),
                    )
                }
            }
        val discoveryArray =
            JSONArray().apply {
                discoveries.forEach { discovery ->
                    put(
                        JSONObject()
                            .put("kind", discovery.kind)
                            .put("id", discovery.id)
                            .put("x", discovery.x)
                            .put("z", discovery.z)
                            .put("distance", discovery.distance)
                            .put(
                                "labels",
                                JSONObject()
                                    .put("zh_cn", discovery.simplifiedChineseLabel)
                                    .put("en", discovery.englishLabel),
                            ),
                    )
                }
            }
        val delivered =
            socket?.send(
                JSONObject()
                    .put("type", "structure_scan")
                    .put("protocol", 1)
                    .put("deviceId", deviceId)
                    .put("seed", seed)
                    .put("dimension", dimension)
                    .put("radius", radius)
                    .put("structures", structureArray)
                    .put("discoveries", discoveryArray)
                    .toString(),
            ) ?: false
        // The signature is recorded only after a successful queue, so a failed send is retried on
        // the next identical call.
        if (delivered) lastStructureDeliverySignature = signature
        return delivered
    }

    /**
     * Runs on the main thread and drops the socket, so later sends return false until connect is
     * called again; the scan signature is left as it is.
     */
    private fun disconnectFromCallback(currentGeneration: Long, errorCode: String) {
        mainHandler.post {
            if (currentGeneration != generation) return@post
            socket = null
            devices.clear()
            positions.clear()
            listener?.onStateChanged(
                SeedAtlasMinecraftRealtimeState(errorCode = errorCode),
            )
            listener?.onReconnectRequested()
        }
    }

    private fun handleMessage(message: JSONObject) {
        // Unknown types are ignored. For navigation_delivery, missing ok or stopped fields read as
        // false and a missing code reads as "". navigation_stopped is reported as a successful
        // stop.
        when (message.optString("type")) {
            "viewer_ready" -> {
                // viewer_ready replaces the whole snapshot instead of merging into the existing
                // maps.
                devices.clear()
                positions.clear()
                message.optJSONArray("devices").forEachObject { device ->
                    device.toDevice()?.let { devices[it.deviceId] = it }
                }
                message.optJSONArray("positions").forEachObject { position ->
                    position.toPosition()?.let { positions[it.deviceId] = it }
                }
                publish(connected = true)
            }
            "device_online" -> {
                message.toDevice()?.let { devices[it.deviceId] = it }
                publish(connected = true)
            }
            "device_offline" -> {
                val id = message.optString("deviceId")
                // Going offline removes both the device and its last position.
                devices.remove(id)
                positions.remove(id)
                publish(connected = true)
            }
            "player_position" -> {
                // A position is stored even if no matching device is known.
                message.toPosition()?.let { positions[it.deviceId] = it }
                publish(connected = true)
            }
            "navigation_delivery" ->
                listener?.onNavigationDelivery(
                    message.optBoolean("ok"),
                    message.optBoolean("stopped"),
                    message.optString("code"),
                )
            "navigation_stopped" ->
                listener?.onNavigationDelivery(
                    true,
                    true,
                    "",
                )
            "error" ->
                publish(connected = false, errorCode = message.optString("code"))
        }
    }

    /**
     * toList copies the map values, so a published state is not affected by later map changes.
     */
    private fun publish(connected: Boolean, errorCode: String = "") {
        listener?.onStateChanged(
            SeedAtlasMinecraftRealtimeState(
                connected = connected,
                devices = devices.values.toList(),
                positions = positions.values.toList(),
                errorCode = errorCode,
            ),
        )
    }

}

private const val MINECRAFT_DISCOVERY_SENSING_LIMIT = 256

/**
 * A null array yields no calls, and entries that are not objects are skipped.
 */
private inline fun JSONArray?.forEachObject(block: (JSONObject) -> Unit) {
    if (this == null) return
    for (index in 0 until length()) {
        optJSONObject(index)?.let(block)
    }
}

/**
 * Null for a blank or missing deviceId; missing version fields become empty strings.
 */
private fun JSONObject.toDevice(): SeedAtlasMinecraftDevice? {
    val id = optString("deviceId")
    if (id.isBlank()) return null
    return SeedAtlasMinecraftDevice(
        deviceId = id,
        gameVersion = optString("gameVersion"),
        modVersion = optString("modVersion"),
    )
}

private fun JSONObject.toPosition(): SeedAtlasMinecraftPlayerPosition? {
    val id = optString("deviceId")
    // Only x and z are required. optDouble turns a missing y or heading into NaN, and a missing
    // receivedAt becomes 0.
    if (id.isBlank() || !has("x") || !has("z")) return null
    return SeedAtlasMinecraftPlayerPosition(
        deviceId = id,
        seed = optString("seed"),
        dimension = optString("dimension"),
        gameVersion = optString("gameVersion"),
        x = optDouble("x"),
        y = optDouble("y"),
        z = optDouble("z"),
        heading = optDouble("heading"),
        receivedAt = optLong("receivedAt"),
    )
}
