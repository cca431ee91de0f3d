/*
 * When invoked inside a LazyItemScope, passes the held seed details to
 * CommunitySeedNearbyAnalysis, so the list can treat it as one callable item.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.elmeto.seedatlas.data.SeedAtlasSeedDetails

internal class CommunitySeedDetailNearbyAnalysis(
    private val seedDetails: SeedAtlasSeedDetails
) {
    @Composable
    operator fun LazyItemScope.invoke() =
        CommunitySeedNearbyAnalysis(seedDetails = seedDetails)
}
