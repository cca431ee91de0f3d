/*
 * Pairs a favorite's numeric id and string client id with its seed details, author name, and
 * sharing and ownership flags.
 */
package com.elmeto.seedatlas.data

data class SeedAtlasSyncedFavorite(
    val id: Long,
    val clientId: String,
    val seed: String,
    val edition: String,
    val version: String,
    val dimension: Int,
    val authorDisplayName: String,
    val shared: Boolean,
    val ownedByCurrentUser: Boolean,
)
