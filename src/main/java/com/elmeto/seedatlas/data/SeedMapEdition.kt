/*
 * Enumerates the Java and Bedrock editions, each with bilingual labels and a lowercase queryValue
 * string.
 */
package com.elmeto.seedatlas.data

import com.elmeto.seedatlas.i18n.saText

enum class SeedMapEdition(
    internal val englishLabel: String,
    private val simplifiedChineseLabel: String,
    val queryValue: String,
) {
    Java("Java Edition", "Java \u7248", "java"),
    Bedrock("Bedrock Edition", "\u57fa\u5ca9\u7248", "bedrock"),
    ;

    /**
     * Recomputed through saText on every read.
     */
    val label: String
        get() = saText(englishLabel, simplifiedChineseLabel)
}
