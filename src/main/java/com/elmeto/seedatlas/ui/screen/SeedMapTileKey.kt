/*
 * Names a tile by its world settings and grid position, for cache lookups.
 */
package com.elmeto.seedatlas.ui.screen

internal data class SeedMapTileKey(
    val world: SeedMapTileWorldKey,
    val coordinate: SeedMapTileCoordinate,
)
