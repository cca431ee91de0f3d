/*
 * Bundles one map render's bitmap, per-cell biome ids and optional heights with its origin and
 * size in quart cells.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.ui.graphics.ImageBitmap

data class SeedMapRender(
    val bitmap: ImageBitmap,
    val biomeIds: IntArray,
    val heights: FloatArray?,
    val cellCount: Int,
    val startQuartX: Int,
    val startQuartZ: Int,
) {
    /**
     * Each quart cell spans four blocks, so startQuartX -3 gives block -12 and cellCount 64 spans
     * 256 blocks.
     */
    val startBlockX: Int get() = startQuartX * 4
    val startBlockZ: Int get() = startQuartZ * 4
    val blockSpan: Int get() = cellCount * 4
}
