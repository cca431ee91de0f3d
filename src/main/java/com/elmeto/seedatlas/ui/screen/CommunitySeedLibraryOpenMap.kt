/*
 * Action that opens the seed's map link. When toMapLink returns null, invoking it does nothing.
 */
package com.elmeto.seedatlas.ui.screen

import com.elmeto.seedatlas.data.SeedAtlasCommunitySeed

internal class CommunitySeedLibraryOpenMap(
    private val seed: SeedAtlasCommunitySeed,
    private val onOpenMap: (SeedAtlasMapLink) -> Unit
) : () -> Unit {
    override fun invoke() {
        seed.toMapLink()?.let(onOpenMap)
    }
}
