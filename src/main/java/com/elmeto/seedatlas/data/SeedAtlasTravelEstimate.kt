/*
 * Pairs a travel mode with an estimated duration in seconds.
 */
package com.elmeto.seedatlas.data

data class SeedAtlasTravelEstimate(
    val mode: SeedAtlasTravelMode,
    val seconds: Double,
)
