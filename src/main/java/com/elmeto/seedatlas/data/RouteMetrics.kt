package com.elmeto.seedatlas.data

/**
 * Aggregate terrain metrics for a candidate route.
 */
data class RouteMetrics(
    val horizontal: Double,
    val spatial: Double,
    val elevationGain: Double,
    val maxSlope: Double,
    val waterShare: Double,
)
