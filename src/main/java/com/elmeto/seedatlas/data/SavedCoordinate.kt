/*
 * Holds one saved point by seed, version key, dimension and x/z, with an optional biome id, label,
 * icon and ownership and sharing flags.
 */
package com.elmeto.seedatlas.data

data class SavedCoordinate(
    val id: Long,
    val clientId: String,
    val seed: Long,
    val versionKey: String,
    val dimension: Int,
    val x: Int,
    val z: Int,
    val biomeId: Int?,
    val label: String,
    val icon: String,
    val createdAt: Long,
    val storageScope: String,
    val authorDisplayName: String,
    val ownedByCurrentUser: Boolean,
    val shared: Boolean,
)
