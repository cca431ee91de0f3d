/*
 * Draws one option row of a single-choice list. The whole row and its radio button both call the
 * same onClick, and selection changes only the background tint and the title weight. The row keeps
 * no selected state of its own, so the caller decides which row is selected and must update that
 * after onClick.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * One choice in a single-select picker: an optional asset picture, the title and a radio mark.
 */
@Composable
internal fun PickerRow(
    title: String,
    selected: Boolean,
    imageAsset: String? = null,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = if (selected) DrawerPrimary.copy(alpha = 0.1f) else Color.Transparent,
        contentColor = DrawerText,
    ) {
        Row(
            Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With no imageAsset nothing takes the picture's place, so the title starts right at
            // the row's left padding.
            if (imageAsset != null) SeedMapAssetImage(imageAsset, null, Modifier.size(28.dp))
            Text(title, Modifier.weight(1f), fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
            RadioButton(selected = selected, onClick = onClick)
        }
    }
}
