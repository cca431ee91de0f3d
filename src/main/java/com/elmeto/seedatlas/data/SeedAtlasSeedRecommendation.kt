/*
 * Carries a seed recommendation's status, text and generation time, all kept as plain strings.
 */
package com.elmeto.seedatlas.data

data class SeedAtlasSeedRecommendation(
    val status: String,
    val text: String,
    val generatedAt: String,
)
