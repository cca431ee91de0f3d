package com.elmeto.seedatlas.data

/**
 * Internal: the route planner in this package builds and reads it; nothing outside this module can.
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
