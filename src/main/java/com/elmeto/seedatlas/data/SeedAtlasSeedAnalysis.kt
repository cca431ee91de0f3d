/*
 * Carries one seed analysis result: readiness, status and error text, radius, and nearby biomes
 * and structures.
 */
package com.elmeto.seedatlas.data

data class SeedAtlasSeedAnalysis(
    val ready: Boolean,
    val status: String,
    val error: String,
    val radius: Int,
    val biomes: List<SeedAtlasNearbyBiome>,
    val structures: List<SeedAtlasNearbyStructure>,
    val analyzedAt: String,
)
