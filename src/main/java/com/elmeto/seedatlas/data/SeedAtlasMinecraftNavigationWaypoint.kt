/*
 * Holds one waypoint position, height optional, with Simplified Chinese and English labels.
 */
package com.elmeto.seedatlas.data

data class SeedAtlasMinecraftNavigationWaypoint(
    val x: Double,
    val y: Double?,
    val z: Double,
    val simplifiedChineseLabel: String,
    val englishLabel: String,
)
