/*
 * Immutable snapshot of a realtime connection: connection flags, devices, player positions and an
 * error code.
 */
package com.elmeto.seedatlas.data

data class SeedAtlasMinecraftRealtimeState(
    val connected: Boolean = false,
    val connecting: Boolean = false,
    val devices: List<SeedAtlasMinecraftDevice> = emptyList(),
    val positions: List<SeedAtlasMinecraftPlayerPosition> = emptyList(),
    val errorCode: String = "",
)
