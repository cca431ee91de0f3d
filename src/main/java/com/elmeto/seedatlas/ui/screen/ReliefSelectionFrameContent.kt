/*
 * Draws a square selection frame over the relief map. A Canvas divides the area into an even
 * chunkCount by chunkCount grid and marks its middle with a white crosshair. Frames at least 128
 * dp wide also print the centre block coordinates along the bottom. All inputs are read-only
 * constructor values, so the caller must build a new instance to show a different size, centre or
 * chunk count.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ReliefSelectionFrameContent(
    private val frameSide: Dp,
    private val centerX: Int,
    private val centerZ: Int,
    private val chunkCount: Int,
) {
    @Composable
    operator fun invoke() {
        // The 2 dp rounded clip covers both the Canvas and the label, so grid lines are cut off at
        // the corners.
        Box(Modifier.fillMaxSize().clip(RoundedCornerShape(2.dp))) {
            Canvas(Modifier.fillMaxSize()) {
                val grid = Color(0xFF8A956D).copy(alpha = 0.58f)
                // Only interior lines are drawn, one vertical and one horizontal per step. For
                // chunkCount 4 this gives lines at 0.25, 0.5 and 0.75 of each side, and a count of
                // 1 or less draws none.
                repeat(chunkCount - 1) { index ->
                    val fraction = (index + 1) / chunkCount.toFloat()
                    drawLine(
                        color = grid,
                        start = Offset(size.width * fraction, 0f),
                        end = Offset(size.width * fraction, size.height),
                        strokeWidth = 1f,
                    )
                    drawLine(
                        color = grid,
                        start = Offset(0f, size.height * fraction),
                        end = Offset(size.width, size.height * fraction),
                        strokeWidth = 1f,
                    )
                }
                // Each crosshair arm reaches 7 dp to either side of the canvas centre, drawn with
                // a 2 dp stroke.
                val arm = 7.dp.toPx()
                val width = 2.dp.toPx()
                drawLine(Color.White, center - Offset(arm, 0f), center + Offset(arm, 0f), width)
                drawLine(Color.White, center - Offset(0f, arm), center + Offset(0f, arm), width)
            }
            // Below 128 dp only the grid and the crosshair are shown, with no coordinate text.
            if (frameSide >= 128.dp) {
                Text(
                    text = "X $centerX · Z $centerZ",
                    modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 9.dp),
                    color = Color(0xFFE3E2C8),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
