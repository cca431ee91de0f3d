/*
 * Shows a precomputed overlay bitmap inset by 3 dp, with a null description so accessibility
 * services skip it.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp

internal class SensingOverlayImage(private val image: ImageBitmap) {
    @Composable
    operator fun invoke() {
        // FilterQuality.None scales the bitmap without smoothing, so each pixel stays a hard-edged
        // block.
        Image(
            bitmap = image,
            contentDescription = null,
            modifier = Modifier.padding(3.dp),
            filterQuality = FilterQuality.None,
        )
    }
}
