package com.elmeto.seedatlas.ui.screen

import android.app.Activity
import com.elmeto.seedatlas.billing.GooglePlayBillingGateway
import com.elmeto.seedatlas.billing.GooglePlayPlanOffer

/**
 * As a () -> Unit it can be passed straight to onClick, using the activity and offer fixed at
 * construction.
 */
internal class PurchaseLaunchAction(
    private val activity: Activity?,
    private val billing: GooglePlayBillingGateway,
    private val offer: GooglePlayPlanOffer,
) : () -> Unit {
    override fun invoke() {
        // Without a hosting activity the purchase flow cannot be launched.
        activity?.let { billing.launchPurchase(it, offer) }
    }
}
