/*
 * Ties a marker key to a projected x, y position and a depth.
 */
package com.elmeto.seedatlas.ui.screen

internal data class ReliefMarkerProjection(
	val key: ReliefMarkerKey,
	val x: Float,
	val y: Float,
	val depth: Float,
)
