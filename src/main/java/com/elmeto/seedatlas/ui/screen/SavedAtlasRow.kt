/*
 * Lays out one saved entry as a row: the icon, a title, a subtitle of up to two lines, and a
 * trailing delete button. Tapping anywhere except the button calls onClick. The button calls
 * onDelete directly, with no confirmation.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elmeto.seedatlas.i18n.saText
import com.elmeto.seedatlas.ui.SvgIcon

/**
 * One Saved Atlas entry: the asset icon, title and subtitle open it, the trailing button deletes it.
 */
@Composable
internal fun SavedAtlasRow(
    icon: String,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    onDelete: () -> Unit,
) {
    // clickable comes before padding, so the 4dp vertical padding is part of the touch area and
    // the ripple.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // No size is passed, so SvgIcon's default size applies.
        SvgIcon(icon, contentDescription = null)
        Column(Modifier.weight(1f)) {
            Text(title, color = DrawerText, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = DrawerMuted, fontSize = 11.sp, maxLines = 2)
        }
        IconButton(onClick = onDelete) {
            Icon(Icons.Rounded.Delete, contentDescription = saText("Delete"), tint = DrawerMuted)
        }
    }
}
