/*
 * Reports a Google Play purchase outcome: status, entitlement, acknowledgement, expiry or
 * lifetime, and a message.
 */
package com.elmeto.seedatlas.data

data class SeedAtlasGooglePlayPurchaseResult(
    val tier: String,
    val billingPeriod: String,
    val status: String,
    val entitled: Boolean,
    val acknowledged: Boolean,
    val expiresAt: String,
    val lifetime: Boolean,
    val message: String,
)
