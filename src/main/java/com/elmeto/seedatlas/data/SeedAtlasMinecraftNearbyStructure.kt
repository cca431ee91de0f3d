/*
 * Records a nearby structure by numeric type, whole-block position and distance, with labels in
 * two languages.
 */
package com.elmeto.seedatlas.data

data class SeedAtlasMinecraftNearbyStructure(
    val type: Int,
    val x: Int,
    val z: Int,
    val distance: Double,
    val simplifiedChineseLabel: String,
    val englishLabel: String,
)
