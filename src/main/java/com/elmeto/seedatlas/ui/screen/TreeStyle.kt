package com.elmeto.seedatlas.ui.screen

/**
 * Top-level private, so this style type is usable only within this file.
 */
private data class TreeStyle(
    val density: Float,
    val trunk: Int,
    val foliage: Int,
    val height: Float,
    val width: Float,
    val crown: CrownShape,
)
