/*
 * Pairs a catalog plan with its formatted price, an ISO billing period string and an availability
 * flag.
 */
package com.elmeto.seedatlas.billing

import com.elmeto.seedatlas.data.SeedAtlasGooglePlayPlan

data class GooglePlayPlanOffer(
    val plan: SeedAtlasGooglePlayPlan,
    val formattedPrice: String,
    val billingPeriodIso: String,
    val available: Boolean,
)
