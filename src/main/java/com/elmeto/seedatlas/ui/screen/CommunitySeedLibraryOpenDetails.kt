/*
 * Binds one seed to the open-details callback, giving a no-argument action for that seed.
 */
package com.elmeto.seedatlas.ui.screen

import com.elmeto.seedatlas.data.SeedAtlasCommunitySeed

internal class CommunitySeedLibraryOpenDetails(
    private val onOpenDetails: (SeedAtlasCommunitySeed) -> Unit,
    private val seed: SeedAtlasCommunitySeed
) : () -> Unit {
    override fun invoke() = onOpenDetails(seed)
}
