/*
 * Renders one synced marker as a white card row. A weighted text column holds the label and a
 * seed, version and X/Z line, and Open map and Delete text buttons follow it. Both buttons only
 * forward to the caller's callbacks; the card keeps no state and asks for no confirmation before
 * onDelete.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import com.elmeto.seedatlas.data.SeedAtlasSyncedMarker
import com.elmeto.seedatlas.i18n.saText

/**
 * A synced marker of the account dashboard: label, world and position, with open and delete.
 */
@Composable
internal fun MarkerCard(
    marker: SeedAtlasSyncedMarker,
    onOpen: () -> Unit,
    onDelete: () -> Unit,
) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = Color.White) {
        // The end padding is only 4dp because the trailing TextButtons bring their own inner
        // padding.
        Row(Modifier.padding(start = 14.dp, end = 4.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text whatever width the two buttons leave, so long labels never
            // push the buttons off the row.
            Column(Modifier.weight(1f)) {
                Text(marker.label, color = DrawerText, fontWeight = FontWeight.SemiBold)
                Text("${marker.seed} · ${marker.version} · X ${marker.x}   Z ${marker.z}", color = DrawerMuted, fontSize = 11.sp)
            }
            TextButton(onClick = onOpen) { Text(saText("Open map"), color = DrawerPrimary) }
            TextButton(onClick = onDelete) { Text(saText("Delete"), color = DrawerMuted) }
        }
    }
}
