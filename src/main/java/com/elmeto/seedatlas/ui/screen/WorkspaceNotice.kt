/*
 * Draws a tinted notice card for the workspace screens. The flags pick one colour, which is used
 * for the text and, at ten percent opacity, for the card's fill.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A full-width message card for the workspace lists: red for an error, green for a success and
 * blue otherwise. An error wins when both flags are set.
 */
@Composable
internal fun WorkspaceNotice(message: String, isError: Boolean = false, isSuccess: Boolean = false) {
    val color = when {
        isError -> Color(0xFFC62828)
        isSuccess -> Color(0xFF2E7D32)
        else -> DrawerPrimary
    }
    // The Text below takes its colour from this Surface's contentColor, so it passes no color of
    // its own and always matches the fill's hue.
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = color.copy(alpha = 0.10f), contentColor = color) {
        Text(message, Modifier.padding(horizontal = 14.dp, vertical = 11.dp), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}
