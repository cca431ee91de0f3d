/*
 * Holds forward and right direction components on the X–Z plane for first-person movement.
 */
package com.elmeto.seedatlas.ui.screen

internal data class FirstPersonMovementBasis(
    val forwardX: Float,
    val forwardZ: Float,
    val rightX: Float,
    val rightZ: Float
)
