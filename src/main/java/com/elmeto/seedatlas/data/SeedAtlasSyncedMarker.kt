/*
 * Holds one synced map marker, tying a seed, edition, version and dimension to an x/z position
 * with label, icon and ownership flags.
 */
package com.elmeto.seedatlas.data

data class SeedAtlasSyncedMarker(
    val id: Long,
    val clientId: String,
    val seed: String,
    val edition: String,
    val version: String,
    val dimension: Int,
    val x: Int,
    val z: Int,
    val label: String,
    val icon: String,
    val createdAt: String,
    val updatedAt: String,
    val authorDisplayName: String,
    val shared: Boolean,
    val ownedByCurrentUser: Boolean,
)
