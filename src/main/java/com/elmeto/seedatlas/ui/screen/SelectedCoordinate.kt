/*
 * Pairs an x/z position with a biome id as one value.
 */
package com.elmeto.seedatlas.ui.screen

data class SelectedCoordinate(
    val x: Int,
    val z: Int,
    val biomeId: Int,
)
