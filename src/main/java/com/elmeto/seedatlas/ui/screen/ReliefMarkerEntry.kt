/*
 * Pairs a map point with its marker key and image; title and submitter name default to null.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.ui.graphics.ImageBitmap
import com.elmeto.seedatlas.data.SeedMapPoint

internal data class ReliefMarkerEntry(
	val key: ReliefMarkerKey,
	val point: SeedMapPoint,
	val image: ImageBitmap,
	val title: String? = null,
	val submitterName: String? = null,
)
