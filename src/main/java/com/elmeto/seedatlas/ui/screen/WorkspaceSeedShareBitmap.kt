/*
 * Builds a share image for the workspace by reading the current seed and map center from Compose
 * state holders and passing them on to createSeedShareBitmap.
 */
package com.elmeto.seedatlas.ui.screen

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import com.elmeto.seedatlas.data.SeedMapDimension
import com.elmeto.seedatlas.data.SeedMapVersion

/**
 * The state values are read once, at call time, so later changes to them do not affect the
 * returned bitmap.
 */
internal fun createWorkspaceSeedShareBitmap(
    context: Context,
    screenshotWebp: ByteArray,
    version: SeedMapVersion,
    dimension: SeedMapDimension,
    activeSeed: MutableLongState,
    centerX: MutableIntState,
    centerZ: MutableIntState,
): Bitmap =
    createSeedShareBitmap(
        context = context,
        screenshotWebp = screenshotWebp,
        seed = activeSeed.longValue,
        version = version,
        dimension = dimension,
        x = centerX.intValue,
        z = centerZ.intValue,
    )
