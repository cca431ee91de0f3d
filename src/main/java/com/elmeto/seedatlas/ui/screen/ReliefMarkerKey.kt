/*
 * Identifies a marker by type and integer x and z; equal when all three match.
 */
package com.elmeto.seedatlas.ui.screen

internal data class ReliefMarkerKey(
	val type: Int,
	val x: Int,
	val z: Int,
)
