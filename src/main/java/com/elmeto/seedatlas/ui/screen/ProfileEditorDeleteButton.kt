/*
 * Shows a danger-colored button that permanently deletes the account, enabled only while no
 * request is running and the typed confirmation equals the user's username. A click launches a
 * coroutine in the caller's scope that sets busy, clears the old error and calls deleteAccount.
 * Success clears the session through onSessionChange; failure stores the exception's message in
 * error. Busy is reset after either outcome, and while it is set the button shows a small spinner
 * instead of its label.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.layout.size
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elmeto.seedatlas.data.SeedAtlasApiClient
import com.elmeto.seedatlas.data.SeedAtlasOnlineUser
import com.elmeto.seedatlas.data.SeedAtlasSession
import com.elmeto.seedatlas.i18n.activeSeedAtlasLanguageTag
import com.elmeto.seedatlas.i18n.saText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ProfileEditorDeleteButton(
    scope: CoroutineScope,
    api: SeedAtlasApiClient,
    usernameConfirmation: MutableState<String>,
    onSessionChange: (SeedAtlasSession?) -> Unit,
    user: SeedAtlasOnlineUser,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    TextButton(
        onClick = {
            scope.launch {
                busy.value = true
                error.value = null
                runCatching {
                    // The language tag is lowercased with Locale.ROOT so the result does not vary
                    // with the device's default locale.
                    api.deleteAccount(
                        usernameConfirmation = usernameConfirmation.value,
                        locale = activeSeedAtlasLanguageTag().lowercase(java.util.Locale.ROOT),
                    )
                }.onSuccess {
                    // The account is gone, so the local session is cleared.
                    onSessionChange(null)
                }.onFailure {
                    error.value = it.message
                }
                busy.value = false
            }
        },
        enabled = !busy.value && usernameConfirmation.value == user.username,
        colors = ButtonDefaults.textButtonColors(contentColor = WorkspaceDanger),
    ) {
        if (busy.value) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = WorkspaceDanger, strokeWidth = 2.dp)
        } else {
            Text(saText("Delete permanently", "永久删除"))
        }
    }
}
