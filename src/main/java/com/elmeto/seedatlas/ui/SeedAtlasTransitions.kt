/*
 * Builds the shared enter and exit animations from SeedAtlasMotion's fade and spring specs. These
 * are direction-based ContentTransform pairs for AnimatedContent, a vertical reveal pair, and
 * zero-length instant transitions. seedAtlasOrderedMotionDirection turns a change of index into a
 * direction, and seedAtlasContentTransform maps that direction to a transform. Callers typically
 * combine the two inside a transitionSpec.
 */
package com.elmeto.seedatlas.ui

import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween

/**
 * Equal indices give Replace, never Instant.
 */
fun seedAtlasOrderedMotionDirection(
    initialIndex: Int,
    targetIndex: Int,
): SeedAtlasMotionDirection {
    // Moving from index 1 to 3 gives Forward, and from 3 back to 1 gives Backward.
    return when {
        targetIndex > initialIndex -> SeedAtlasMotionDirection.Forward
        targetIndex < initialIndex -> SeedAtlasMotionDirection.Backward
        else -> SeedAtlasMotionDirection.Replace
    }
}

/**
 * Each branch pairs an enter with an exit through togetherWith, so the old and new content animate
 * at the same time. The when has no else, so adding a direction requires a new branch here.
 */
fun seedAtlasContentTransform(direction: SeedAtlasMotionDirection): ContentTransform {
    return when (direction) {
        // New content enters from the right by 1/12 width (90 px on 1080) while old content leaves
        // left by 1/22 (-49 px, integer division). The incoming move is larger.
        SeedAtlasMotionDirection.Forward -> (
            fadeIn(SeedAtlasMotion.fadeIn()) +
                slideInHorizontally(
                    initialOffsetX = { fullWidth -> fullWidth / 12 },
                    animationSpec = SeedAtlasMotion.spatialSpring(),
                ) +
                scaleIn(SeedAtlasMotion.spatialSpring(), initialScale = 0.988f)
            ) togetherWith (
            fadeOut(SeedAtlasMotion.fadeOut()) +
                slideOutHorizontally(
                    targetOffsetX = { fullWidth -> -fullWidth / 22 },
                    animationSpec = SeedAtlasMotion.spatialSpring(),
                ) +
                scaleOut(SeedAtlasMotion.spatialSpring(), targetScale = 0.996f)
            )

        // Mirrors Forward. New content enters from the left by 1/18 (60 px on 1080), and old
        // content exits right by 1/10 (108 px), shrinking to 0.988.
        SeedAtlasMotionDirection.Backward -> (
            fadeIn(SeedAtlasMotion.fadeIn()) +
                slideInHorizontally(
                    initialOffsetX = { fullWidth -> -fullWidth / 18 },
                    animationSpec = SeedAtlasMotion.spatialSpring(),
                ) +
                scaleIn(SeedAtlasMotion.spatialSpring(), initialScale = 0.996f)
            ) togetherWith (
            fadeOut(SeedAtlasMotion.fadeOut()) +
                slideOutHorizontally(
                    targetOffsetX = { fullWidth -> fullWidth / 10 },
                    animationSpec = SeedAtlasMotion.spatialSpring(),
                ) +
                scaleOut(SeedAtlasMotion.spatialSpring(), targetScale = 0.988f)
            )

        // Position does not change, so there is no slide, only a fade and a slight scale.
        SeedAtlasMotionDirection.Replace -> (
            fadeIn(SeedAtlasMotion.fadeIn()) +
                scaleIn(SeedAtlasMotion.spatialSpring(), initialScale = 0.992f)
            ) togetherWith (
            fadeOut(SeedAtlasMotion.fadeOut()) +
                scaleOut(SeedAtlasMotion.spatialSpring(), targetScale = 0.996f)
            )

        // Zero-length tweens keep the ContentTransform shape but switch content without animation.
        SeedAtlasMotionDirection.Instant -> (
            fadeIn(tween(durationMillis = 0)) togetherWith fadeOut(tween(durationMillis = 0))
            )
    }
}

/**
 * Rises from 1/12 of its own height below (50 px for 600 px tall) while scaling up from 0.985.
 */
fun seedAtlasRevealEnter(): EnterTransition {
    // The offset lambda receives the measured height. A positive Y starts the content below its
    // final place.
    return fadeIn(SeedAtlasMotion.fadeIn()) +
        slideInVertically(
            initialOffsetY = { fullHeight -> fullHeight / 12 },
            animationSpec = SeedAtlasMotion.spatialSpring(),
        ) +
        scaleIn(SeedAtlasMotion.spatialSpring(), initialScale = 0.985f)
}

/**
 * Drops by 1/16 of its height (37 px for 600 px) as it fades out.
 */
fun seedAtlasRevealExit(): ExitTransition {
    // The exit shrinks only to 0.992, less than the 0.985 the reveal enter grows from.
    return fadeOut(SeedAtlasMotion.fadeOut()) +
        slideOutVertically(
            targetOffsetY = { fullHeight -> fullHeight / 16 },
            animationSpec = SeedAtlasMotion.spatialSpring(),
        ) +
        scaleOut(SeedAtlasMotion.spatialSpring(), targetScale = 0.992f)
}

/**
 * For places that require an EnterTransition or ExitTransition but should not animate.
 */
fun seedAtlasInstantEnter(): EnterTransition {
    // A zero-length fade, so the content appears on the first frame.
    return fadeIn(tween(durationMillis = 0))
}

fun seedAtlasInstantExit(): ExitTransition {
    // The exit counterpart, which removes content on the first frame.
    return fadeOut(tween(durationMillis = 0))
}
