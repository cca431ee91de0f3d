/*
 * Describes a travel mode by bilingual names, a category and a speed in blocks per second.
 */
package com.elmeto.seedatlas.data

import com.elmeto.seedatlas.i18n.saText

data class SeedAtlasTravelMode(
    val id: String,
    val englishName: String,
    val chineseName: String,
    val category: String,
    val blocksPerSecond: Double,
    val usesSpatialDistance: Boolean = false,
) {
    /**
     * Computed from both names through saText on every read, never stored.
     */
    val name: String
        get() = saText(englishName, chineseName)
}
