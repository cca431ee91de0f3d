/*
 * Draws a floating white card with rounded corners that asks the user to pick a destination on the
 * map. It shows an orange icon badge, a bold message and a Cancel button that calls onCancel. The
 * caller places the card through modifier and can swap the message and the icon asset. The default
 * message and the button label both go through saText.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elmeto.seedatlas.i18n.saText
import com.elmeto.seedatlas.ui.SvgIcon

/**
 * The accent orange is used three times: at 35% alpha for the card border, as the icon tint and
 * for the Cancel label.
 */
private val NavigationOrange = Color(0xFFF97316)
private val NavigationOrangeSoft = Color(0xFFFFE9DB)
private val NavigationText = Color(0xFF172033)

@Composable
fun SeedMapSelectionPrompt(
    modifier: Modifier = Modifier,
    text: String = saText("Long-press a destination"),
    icon: String = "send.svg",
    onCancel: () -> Unit
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        color = Color.White,
        border = BorderStroke(1.dp, NavigationOrange.copy(alpha = .35f)),
        shadowElevation = 5.dp
    ) {
        Row(modifier = Modifier.padding(start = 13.dp, top = 7.dp, end = 6.dp, bottom = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(9.dp)) {
            // The 15 dp icon sits centred in this 28 dp circle, which leaves 6.5 dp on each side.
            Surface(modifier = Modifier.size(28.dp), shape = CircleShape, color = NavigationOrangeSoft, contentColor = NavigationOrange) {
                SeedMapSelectionPromptIcon(icon)
            }
            // weight(1f) gives the message all the width left after the badge, the two 9 dp gaps
            // and the button, so long text wraps instead of pushing Cancel off the card.
            Text(text, modifier = Modifier.weight(1f), color = NavigationText, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            TextButton(onClick = onCancel) {
                Text(saText("Cancel"), color = NavigationOrange, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** Centres icons/<icon> in the prompt's circle, in the circle's content colour. */
@Composable
private fun SeedMapSelectionPromptIcon(icon: String) {
    Box(contentAlignment = Alignment.Center) {
        SvgIcon(assetName = icon, contentDescription = null, size = 15.dp)
    }
}
