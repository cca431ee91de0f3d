/*
 * Records a nearby find's kind, id, whole-block position, distance from the player, and labels in
 * two languages.
 */
package com.elmeto.seedatlas.data

data class SeedAtlasMinecraftNearbyDiscovery(
    val kind: String,
    val id: String,
    val x: Int,
    val z: Int,
    val distance: Double,
    val simplifiedChineseLabel: String,
    val englishLabel: String,
)
