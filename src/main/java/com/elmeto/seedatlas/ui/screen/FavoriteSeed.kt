/*
 * Describes a saved seed by version key and dimension; defaults mark it owned by the current user
 * and unshared.
 */
package com.elmeto.seedatlas.ui.screen

internal data class FavoriteSeed(
    val seed: Long,
    val versionKey: String,
    val dimension: Int,
    val clientId: String = "",
    val authorDisplayName: String = "",
    val ownedByCurrentUser: Boolean = true,
    val shared: Boolean = false
)
