/*
 * Holds four plain integer counts for the dashboard, with no validation.
 */
package com.elmeto.seedatlas.data

data class SeedAtlasDashboardStats(
    val submissions: Int,
    val inReview: Int,
    val published: Int,
    val markers: Int,
)
