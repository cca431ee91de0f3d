/*
 * Records a first-person spot as integer X/Z coordinates, its biome id and a heading.
 */
package com.elmeto.seedatlas.ui.screen

internal data class FirstPersonPosition(
    val x: Int,
    val z: Int,
    val biomeId: Int,
    val heading: Float
)
