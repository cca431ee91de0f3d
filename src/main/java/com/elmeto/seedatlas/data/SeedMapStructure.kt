/*
 * Describes a structure kind with its numeric value, saText-resolved label, image asset, dimension
 * and edition flags; Java defaults on, Bedrock off.
 */
package com.elmeto.seedatlas.data

import com.elmeto.seedatlas.i18n.saText

data class SeedMapStructure(
    val value: Int,
    internal val englishLabel: String,
    internal val simplifiedChineseLabel: String,
    val imageAsset: String,
    val dimension: Int,
    val java: Boolean = true,
    val bedrock: Boolean = false,
    val bedrockMin: String? = null,
) {
    val label: String
        get() = saText(englishLabel, simplifiedChineseLabel)
}
