/*
 * One structure candidate: numeric type, integer x and z, and two display labels.
 */
package com.elmeto.seedatlas.data

data class SeedAtlasMinecraftStructureCandidate(
    val type: Int,
    val x: Int,
    val z: Int,
    val simplifiedChineseLabel: String,
    val englishLabel: String,
)
