/*
 * Holds one route option with bilingual names and descriptions, a display color, block distances
 * and a bearing, plus optional terrain statistics.
 */
package com.elmeto.seedatlas.data

import com.elmeto.seedatlas.i18n.saText

/**
 * When built without terrain data, terrainPoints reuses path, the gain, slope and water figures
 * stay zero, and terrainAware stays false.
 */
data class SeedAtlasRouteVariant(
    val id: String,
    val englishName: String,
    val chineseName: String,
    val englishDescription: String,
    val chineseDescription: String,
    val color: Long,
    val factor: Double,
    val horizontalBlocks: Double,
    val spatialBlocks: Double,
    val verticalBlocks: Double,
    val bearing: Double?,
    val direction: String,
    val path: List<SeedAtlasRoutePoint>,
    val terrainPoints: List<SeedAtlasRoutePoint> = path,
    val elevationGain: Double = 0.0,
    val maxSlope: Double = 0.0,
    val waterShare: Double = 0.0,
    val terrainAware: Boolean = false,
) {
    /**
     * Recomputed on every read by passing both names to saText, so nothing is cached here.
     */
    val name: String
        get() = saText(englishName, chineseName)

    val description: String
        get() = saText(englishDescription, chineseDescription)
}
