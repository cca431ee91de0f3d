package com.elmeto.seedatlas.ui.screen

/**
 * Tree crown outlines.
 */
internal enum class CrownShape {
    Round,
    Cone,
    Flat
}
