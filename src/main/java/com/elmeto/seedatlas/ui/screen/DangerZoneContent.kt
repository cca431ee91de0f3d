/*
 * Shows a danger-zone block inside a column: a bold heading in the danger color, a muted line of
 * explanation, and a full-width outlined button that starts account deletion. The class only holds
 * three MutableState objects shared with its caller. Pressing the button clears the typed username
 * confirmation and sets the delete-confirmation flag. The busy flag disables the button.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elmeto.seedatlas.i18n.saText

internal class DangerZoneContent(
    private val usernameConfirmation: MutableState<String>,
    private val showDeleteConfirmation: MutableState<Boolean>,
    private val busy: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.Content() {
        Text(saText("Danger zone", "危险操作"), color = WorkspaceDanger, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
        Text(
            saText("Permanently delete this account and its synchronized data.", "永久删除此账号及其已同步的数据。"),
            color = WorkspaceMuted,
            fontSize = 12.sp,
            lineHeight = 17.sp
        )
        // Clearing the text before raising the flag means the typed confirmation starts empty each
        // time the flag goes true. While busy is true the button is disabled, so the flag cannot
        // be raised again during a running operation.
        OutlinedButton(
            onClick = {
                // Reset the typed confirmation and open the delete dialog.
                usernameConfirmation.value = ""
                showDeleteConfirmation.value = true
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
            colors = ButtonDefaults.outlinedButtonColors(contentColor = WorkspaceDanger),
            border = BorderStroke(1.dp, WorkspaceDanger.copy(alpha = 0.55f))
        ) {
            Text(saText("Delete account", "删除账号"))
        }
    }
}
