/*
 * Packs one submission's seed details, x and z values, text fields and WebP screenshot bytes into
 * a single value.
 */
package com.elmeto.seedatlas.data

data class SeedAtlasSubmissionRequest(
    val seed: String,
    val edition: String,
    val version: String,
    val x: Int,
    val z: Int,
    val title: String,
    val description: String,
    val submitterName: String,
    val screenshotWebp: ByteArray,
)
