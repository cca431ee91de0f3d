/*
 * Carries a realtime token with its endpoint and its expiry in two forms.
 */
package com.elmeto.seedatlas.data

data class SeedAtlasMinecraftRealtimeToken(
    val token: String,
    val endpoint: String,
    val expiresAt: String,
    val expiresIn: Int,
)
