/*
 * Shared animation settings: spatial springs for movement, stiffer control springs, and short
 * fades, with fade-in starting after a 20 ms delay.
 */
package com.elmeto.seedatlas.ui

import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

object SeedAtlasMotion {
    const val DampingRatio = 0.86f
    const val SpatialStiffness = 420f
    const val ControlStiffness = 560f

    fun <T> spatialSpring(): SpringSpec<T> = spring(
        dampingRatio = DampingRatio,
        stiffness = SpatialStiffness,
    )

    fun <T> controlSpring(): SpringSpec<T> = spring(
        dampingRatio = 0.90f,
        stiffness = ControlStiffness,
    )

    fun fadeIn(): TweenSpec<Float> = tween(durationMillis = 190, delayMillis = 20)

    fun fadeOut(): TweenSpec<Float> = tween(durationMillis = 130)
}
