/*
 * Maps a version label to its native code; key is edition.queryValue, a colon, then label;
 * supportsRelief is constant true.
 */
package com.elmeto.seedatlas.data

data class SeedMapVersion(
    val label: String,
    val nativeValue: Int,
    val edition: SeedMapEdition = SeedMapEdition.Java,
    val bedrockBiomeVersion: Int? = null,
) {
    val key: String
        get() = "${edition.queryValue}:$label"

    val displayLabel: String
        get() = "${edition.label} $label"

    val supportsRelief: Boolean
        get() = true
}
