/*
 * A tile's grid position; one unit spans SEED_MAP_TILE_CELLS quart cells.
 */
package com.elmeto.seedatlas.ui.screen

internal data class SeedMapTileCoordinate(
    val x: Int,
    val z: Int,
)
