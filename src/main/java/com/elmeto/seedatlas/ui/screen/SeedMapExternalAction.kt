/*
 * Actions the seed map asks its host to perform. Only OpenWorld carries data: a seed, edition,
 * version, dimension and an x/z position.
 */
package com.elmeto.seedatlas.ui.screen

sealed interface SeedMapExternalAction {
    data class OpenWorld(
        val seed: Long,
        val edition: String,
        val version: String,
        val dimension: Int,
        val x: Int,
        val z: Int
    ) : SeedMapExternalAction

    data object Navigation : SeedMapExternalAction
    data object Settings : SeedMapExternalAction
    data object SeedFinder : SeedMapExternalAction
    data object SavedAtlas : SeedMapExternalAction
}
