/*
 * A three-component float vector whose minus subtracts component by component.
 */
package com.elmeto.seedatlas.ui.screen

internal data class ReliefVec3(
	val x: Float,
	val y: Float,
	val z: Float,
) {
	operator fun minus(other: ReliefVec3): ReliefVec3 = ReliefVec3(x - other.x, y - other.y, z - other.z)
}
