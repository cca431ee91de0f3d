/*
 * Carries one reported player position and heading, tied to a device, seed, dimension and game
 * version, with the time it was received.
 */
package com.elmeto.seedatlas.data

data class SeedAtlasMinecraftPlayerPosition(
    val deviceId: String,
    val seed: String,
    val dimension: String,
    val gameVersion: String,
    val x: Double,
    val y: Double,
    val z: Double,
    val heading: Double,
    val receivedAt: Long,
)
