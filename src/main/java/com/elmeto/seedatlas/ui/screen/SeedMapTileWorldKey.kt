/*
 * Groups seed, version, dimension, height and map rendering options into one value compared field
 * by field.
 */
package com.elmeto.seedatlas.ui.screen

data class SeedMapTileWorldKey(
    val seed: Long,
    val versionKey: String,
    val dimension: Int,
    val yHeight: Int,
    val terrainEstimate: Boolean,
    val contours: Boolean,
    val altitudeBiomes: Boolean,
    val contourInterval: Int,
)
