/*
 * Inclusive tile bounds on x and z; a min above its max is rejected.
 */
package com.elmeto.seedatlas.ui.screen

internal data class SeedMapTileRange(
    val minX: Int,
    val maxX: Int,
    val minZ: Int,
    val maxZ: Int,
) {
    init {
        require(minX <= maxX)
        require(minZ <= maxZ)
    }
}
