/*
 * Lists the biome ids allowed within a block radius of a structure.
 */
package com.elmeto.seedatlas.data

internal data class BedrockBiomeRule(
    val radius: Int,
    val biomes: Set<Int>,
)
