/*
 * Pairs an integer height value with two labels; label is recomputed on each read through saText.
 */
package com.elmeto.seedatlas.data

import com.elmeto.seedatlas.i18n.saText

data class SeedMapHeight(
    val value: Int,
    internal val englishLabel: String,
    private val simplifiedChineseLabel: String,
) {
    val label: String
        get() = saText(englishLabel, simplifiedChineseLabel)
}
