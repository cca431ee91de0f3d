/*
 * Pairs a seed's analysis with its recommendation so both travel together as one value.
 */
package com.elmeto.seedatlas.data

data class SeedAtlasSeedDetails(
    val analysis: SeedAtlasSeedAnalysis,
    val recommendation: SeedAtlasSeedRecommendation,
)
