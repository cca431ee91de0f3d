/*
 * Holds a camera's yaw, pitch and zoom, with one fixed default view.
 */
package com.elmeto.seedatlas.ui.screen

data class ReliefCameraState(
	val yaw: Float,
	val pitch: Float,
	val zoom: Float,
) {
	companion object {
		val Default = ReliefCameraState(yaw = 42f, pitch = 40f, zoom = 1.08f)
	}
}
