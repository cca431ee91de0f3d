package com.elmeto.seedatlas.ui.screen

/**
 * Tree crown outlines. Being private, it is visible only in this file.
 */
private enum class CrownShape {
    Round,
    Cone,
    Flat
}
