/*
 * Holds a saved seed with its version key, dimension, author and ownership and sharing flags, but
 * no position.
 */
package com.elmeto.seedatlas.data

data class SavedSeed(
    val id: Long,
    val seed: Long,
    val versionKey: String,
    val dimension: Int,
    val createdAt: Long,
    val storageScope: String,
    val clientId: String,
    val authorDisplayName: String,
    val ownedByCurrentUser: Boolean,
    val shared: Boolean,
)
