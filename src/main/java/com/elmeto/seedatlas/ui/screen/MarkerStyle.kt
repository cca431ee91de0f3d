package com.elmeto.seedatlas.ui.screen

import androidx.compose.ui.graphics.Color

/**
 * A marker style given by its id, with icon and label strings and the colour its icon is drawn in.
 */
data class MarkerStyle(
    val id: String,
    val icon: String,
    val label: String,
    val color: Color = NavigationBlue,
)
