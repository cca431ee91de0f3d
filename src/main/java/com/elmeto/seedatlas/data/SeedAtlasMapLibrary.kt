/*
 * Every field has a default, so an empty constructor gives local storage with cloud and sharing
 * off.
 */
package com.elmeto.seedatlas.data

data class SeedAtlasMapLibrary(
    val storage: String = "local",
    val cloudEnabled: Boolean = false,
    val sharingEnabled: Boolean = false,
    val displayName: String = "",
    val sharedViewingEnabled: Boolean = false,
)
