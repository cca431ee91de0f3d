/*
 * Holds login state and a CSRF token; user and dashboard default to null, and library to a
 * default-built SeedAtlasMapLibrary.
 */
package com.elmeto.seedatlas.data

data class SeedAtlasSession(
    val authenticated: Boolean,
    val csrf: String,
    val user: SeedAtlasOnlineUser? = null,
    val dashboard: SeedAtlasDashboard? = null,
    val library: SeedAtlasMapLibrary = SeedAtlasMapLibrary(),
)
