/*
 * Always returns null here, so callers must cope with having no billing gateway.
 */
package com.elmeto.seedatlas.billing

import android.app.Activity
import com.elmeto.seedatlas.data.SeedAtlasApiClient

fun createGooglePlayBillingGateway(
    activity: Activity,
    api: SeedAtlasApiClient,
): GooglePlayBillingGateway? = null
