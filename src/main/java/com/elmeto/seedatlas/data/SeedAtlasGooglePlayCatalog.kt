/*
 * Groups a list of plans with one account identifier string.
 */
package com.elmeto.seedatlas.data

data class SeedAtlasGooglePlayCatalog(
    val plans: List<SeedAtlasGooglePlayPlan>,
    val obfuscatedAccountId: String,
)
