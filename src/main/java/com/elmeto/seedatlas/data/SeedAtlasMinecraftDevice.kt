/*
 * Identifies a Minecraft device with its game and mod version strings.
 */
package com.elmeto.seedatlas.data

data class SeedAtlasMinecraftDevice(
    val deviceId: String,
    val gameVersion: String,
    val modVersion: String,
)
