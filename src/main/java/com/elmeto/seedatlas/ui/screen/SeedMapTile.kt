/*
 * A generated map tile: its key, its drawn image and the per-cell biome ids.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.ui.graphics.ImageBitmap

internal data class SeedMapTile(
    val key: SeedMapTileKey,
    val bitmap: ImageBitmap,
    val biomeIds: IntArray,
)
