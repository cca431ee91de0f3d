/*
 * Defines the billing gateway contract, which exposes its state as a StateFlow alongside calls for
 * loading the catalog, purchasing, restoring, clearing messages and closing, and builds the link
 * to the Play subscription management page.
 */
package com.elmeto.seedatlas.billing

import android.app.Activity
import com.elmeto.seedatlas.data.SeedAtlasGooglePlayCatalog
import kotlinx.coroutines.flow.StateFlow
import java.net.URLEncoder
import kotlin.text.Charsets

interface GooglePlayBillingGateway {
    val state: StateFlow<GooglePlayBillingState>

    fun loadCatalog(catalog: SeedAtlasGooglePlayCatalog)

    fun launchPurchase(activity: Activity, offer: GooglePlayPlanOffer)

    fun restorePurchases()

    fun clearMessage()

    fun close()
}

private const val GOOGLE_PLAY_SUBSCRIPTIONS_URL =
    "https://play.google.com/store/account/subscriptions"

fun googlePlaySubscriptionManagementUrl(packageName: String, productId: String?): String {
    val cleanPackageName = packageName.trim()
    val cleanProductId = productId?.trim().orEmpty()
    // Falls back to the general subscriptions page when either value is blank after trimming,
    // because the deep link needs both.
    if (cleanPackageName.isEmpty() || cleanProductId.isEmpty()) {
        return GOOGLE_PLAY_SUBSCRIPTIONS_URL
    }
    // Both values are URL-encoded as UTF-8, so a product "pro monthly" becomes sku=pro+monthly.
    return "$GOOGLE_PLAY_SUBSCRIPTIONS_URL?sku=${cleanProductId.urlEncode()}&package=${cleanPackageName.urlEncode()}"
}

private fun String.urlEncode(): String =
    URLEncoder.encode(this, Charsets.UTF_8.name())
