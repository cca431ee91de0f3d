package com.elmeto.seedatlas.ui.screen

/**
 * Alpha defaults to fully opaque.
 */
internal data class Rgba(
	val red: Float,
	val green: Float,
	val blue: Float,
	val alpha: Float = 1f,
)
