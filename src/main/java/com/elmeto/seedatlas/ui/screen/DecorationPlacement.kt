/*
 * Holds one decoration's 3D position, rotation, scale and variant value as floats.
 */
package com.elmeto.seedatlas.ui.screen

internal data class DecorationPlacement(
    val x: Float,
    val y: Float,
    val z: Float,
    val rotation: Float,
    val scale: Float,
    val variant: Float
)
