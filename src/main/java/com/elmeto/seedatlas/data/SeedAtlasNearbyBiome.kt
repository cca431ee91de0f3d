/*
 * Names a biome by id, with how many samples it received.
 */
package com.elmeto.seedatlas.data

data class SeedAtlasNearbyBiome(
    val id: Int,
    val name: String,
    val sampleCount: Int,
)
