/*
 * Billing state snapshot with loading and connection flags, offers, the active product, an
 * optional notice and error, and an entitlement revision that defaults to 0.
 */
package com.elmeto.seedatlas.billing

data class GooglePlayBillingState(
    val loading: Boolean = false,
    val connected: Boolean = false,
    val offers: List<GooglePlayPlanOffer> = emptyList(),
    val activeSubscriptionProductId: String? = null,
    val notice: String? = null,
    val error: String? = null,
    val entitlementRevision: Int = 0,
)
