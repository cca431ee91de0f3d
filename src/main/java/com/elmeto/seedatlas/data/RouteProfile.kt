package com.elmeto.seedatlas.data

/**
 * Named route profile with its display texts, color and terrain weights.
 */
data class RouteProfile(
    val id: String,
    val englishName: String,
    val chineseName: String,
    val englishDescription: String,
    val chineseDescription: String,
    val color: Long,
    val slopeWeight: Double,
    val cliffWeight: Double,
    val waterMultiplier: Double,
    val landMultiplier: Double,
)
