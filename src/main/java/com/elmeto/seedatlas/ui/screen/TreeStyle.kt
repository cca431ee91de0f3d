package com.elmeto.seedatlas.ui.screen

/**
 * One tree kind's look: placement density, trunk and foliage colours, size and crown shape.
 */
internal data class TreeStyle(
    val density: Float,
    val trunk: Int,
    val foliage: Int,
    val height: Float,
    val width: Float,
    val crown: CrownShape,
)
