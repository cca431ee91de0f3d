package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * A workspace list heading with a short count or note at its end.
 */
@Composable
internal fun WorkspaceSectionTitle(title: String, meta: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), color = DrawerText, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        Text(meta, color = DrawerMuted, fontSize = 12.sp)
    }
}
