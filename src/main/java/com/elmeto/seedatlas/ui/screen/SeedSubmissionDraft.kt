/*
 * Bundles seed, edition, version, x/z position and WebP screenshot bytes together.
 */
package com.elmeto.seedatlas.ui.screen

internal data class SeedSubmissionDraft(
    val seed: String,
    val edition: String,
    val version: String,
    val x: Int,
    val z: Int,
    val screenshotWebp: ByteArray,
)
