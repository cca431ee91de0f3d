/*
 * Pairs a plan's tier and billing period with its Google Play product and base-plan ids and
 * reference price.
 */
package com.elmeto.seedatlas.data

data class SeedAtlasGooglePlayPlan(
    val id: Long,
    val tier: String,
    val billingPeriod: String,
    val productId: String,
    val basePlanId: String,
    val productType: String,
    val referenceCurrency: String,
    val referenceUnitAmount: Int,
)
