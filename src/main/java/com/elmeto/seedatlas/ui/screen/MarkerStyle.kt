package com.elmeto.seedatlas.ui.screen

/**
 * A marker style given by its id, with icon and label strings.
 */
data class MarkerStyle(
    val id: String,
    val icon: String,
    val label: String
)
