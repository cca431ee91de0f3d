/*
 * Describes a map dimension by its integer value, bilingual labels and an image asset name.
 */
package com.elmeto.seedatlas.data

import com.elmeto.seedatlas.i18n.saText

data class SeedMapDimension(
    val value: Int,
    internal val englishLabel: String,
    private val simplifiedChineseLabel: String,
    val imageAsset: String,
) {
    val label: String
        get() = saText(englishLabel, simplifiedChineseLabel)
}
