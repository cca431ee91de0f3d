package com.elmeto.seedatlas.data

/**
 * Private to this file, so only code here can build or read it.
 */
internal data class TerrainGrid(
    val startX: Int,
    val startZ: Int,
    val width: Int,
    val height: Int,
    val heights: FloatArray,
    val biomes: IntArray,
    val start: SeedAtlasRoutePoint,
    val end: SeedAtlasRoutePoint,
)
