/*
 * Shows one saved coordinate in a modal bottom sheet. The sheet has a header with its icon,
 * localized label, author and X/Z position, an optional biome line, a navigate button and, for
 * owned markers, a delete button. Deleting takes two steps: the sheet's button only raises a
 * saveable flag, and a separate AlertDialog composed after the sheet is what calls onDelete.
 * Navigation, deletion and dismissal all go to the caller through callbacks, and the sheet changes
 * no data itself.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elmeto.seedatlas.data.SavedCoordinate
import com.elmeto.seedatlas.data.biomeName
import com.elmeto.seedatlas.i18n.saText

/**
 * Shows a saved marker in a bottom sheet, with a navigate action and a confirmed delete action.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MapMarkerDetailsSheet(
    marker: SavedCoordinate,
    onNavigate: () -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed to the marker id so the confirmation resets when another marker is shown.
    var deleteConfirmShown by rememberSaveable(marker.id) { mutableStateOf(false) }
    // The sheet stays on screen as long as the caller keeps composing this function. onDismiss
    // only reports a swipe down or a tap outside, so hiding the sheet is the caller's job.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = Color(0xFFF8FAFD),
    ) {
        // The extra bottom padding is applied after the navigation bar inset, so the buttons keep
        // an 18 dp gap above the system bar.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp)
                .navigationBarsPadding()
                .padding(bottom = 18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A blank author name, whether empty or whitespace, is shown as the localized "Local
            // user".
            PlaceSheetHeader(
                markerIcon(marker.icon),
                localizedMarkerLabel(marker.label),
                "${marker.authorDisplayName.ifBlank { saText("Local user", "本地用户") }} · X ${marker.x} · Z ${marker.z}",
            )
            // The biome line is left out entirely when biomeId is null.
            marker.biomeId?.let {
                // The id goes straight to biomeName, which supplies the text shown under the
                // header.
                Text(
                    biomeName(it),
                    color = NavigationMuted,
                    fontSize = 12.sp,
                )
            }
            // Navigate is shown for every marker, owned or not. It calls onNavigate directly and
            // does not dismiss the sheet, so closing afterwards is up to the caller.
            Button(
                onClick = onNavigate,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(15.dp),
            ) {
                Text(saText("Navigate to Marker", "导航到标记"))
            }
            // Delete is offered only for markers owned by the current user. Other users' markers
            // can only be navigated to.
            if (marker.ownedByCurrentUser) {
                // The tap only sets the flag, and nothing is deleted until the dialog's Delete
                // button. Because the flag is rememberSaveable, a pending confirmation survives a
                // configuration change such as rotation.
                TextButton(
                    onClick = { deleteConfirmShown = true },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(saText("Delete Marker", "删除标记"))
                }
            }
        }
    }

    // The confirmation dialog sits outside the sheet, so it is shown on top of the sheet rather
    // than inside it. The flag is cleared before onDelete runs, so the dialog is already closing
    // when the caller acts.
    if (deleteConfirmShown) {
        // Only the Delete button calls onDelete. Tapping outside the dialog or pressing Cancel
        // just hides it.
        AlertDialog(
            onDismissRequest = { deleteConfirmShown = false },
            confirmButton = {
                TextButton(onClick = {
                    deleteConfirmShown = false
                    onDelete()
                }) { Text(saText("Delete", "删除")) }
            },
            dismissButton = {
                TextButton(onClick = { deleteConfirmShown = false }) { Text(saText("Cancel", "取消")) }
            },
            title = { Text(saText("Delete Marker?", "删除标记？")) },
            text = {
                Text(
                    saText(
                        "This only deletes it in Seed Atlas. It will not remove the marker from the game.",
                        "这只会在 Seed Atlas 中删除此标记，不会从游戏中删除标记。",
                    )
                )
            },
        )
    }
}
