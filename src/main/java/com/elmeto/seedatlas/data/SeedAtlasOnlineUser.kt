/*
 * Holds one online account's identity, role, membership state and locale preference, with its
 * dates kept as plain strings.
 */
package com.elmeto.seedatlas.data

data class SeedAtlasOnlineUser(
    val id: Long,
    val username: String,
    val email: String,
    val displayName: String,
    val role: String,
    val membershipSource: String,
    val membershipStatus: String,
    val membershipExpiresAt: String,
    val membershipLifetime: Boolean,
    val localePreference: String,
    val createdAt: String,
)
