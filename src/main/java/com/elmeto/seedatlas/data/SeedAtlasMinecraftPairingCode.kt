/*
 * Holds a pairing code, its command text, and two separate expiry values: a text timestamp and an
 * integer count.
 */
package com.elmeto.seedatlas.data

data class SeedAtlasMinecraftPairingCode(
    val code: String,
    val command: String,
    val expiresAt: String,
    val expiresIn: Int,
)
