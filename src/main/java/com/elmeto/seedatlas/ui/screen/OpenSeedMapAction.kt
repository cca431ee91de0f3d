/*
 * Callable action that opens the map for a community seed, doing nothing when the seed yields no
 * map link.
 */
package com.elmeto.seedatlas.ui.screen

import com.elmeto.seedatlas.data.SeedAtlasCommunitySeed

internal class OpenSeedMapAction(
    private val seed: SeedAtlasCommunitySeed,
    private val onOpenMap: (SeedAtlasMapLink) -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        seed.toMapLink()?.let(onOpenMap)
    }
}
