package com.elmeto.seedatlas.data

data class SeedAtlasRoutePoint(
    val x: Double,
    val y: Double,
    val z: Double,
    val water: Boolean = false,
)
