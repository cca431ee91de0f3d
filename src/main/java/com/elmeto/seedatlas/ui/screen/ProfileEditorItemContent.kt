/*
 * Renders an account-editing form as one lazy-list item. It has fields for display name and email,
 * locale chips, and a new password with its confirmation. Every edit writes straight into
 * MutableState objects owned by the caller, so the caller sees each value as soon as it changes.
 * The save button is enabled only when the local checks pass. On click it launches saveProfile in
 * the given coroutine scope, passing those same state objects along with api, busy, error, notice
 * and the session callback.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elmeto.seedatlas.data.SeedAtlasApiClient
import com.elmeto.seedatlas.data.SeedAtlasSession
import com.elmeto.seedatlas.i18n.saText

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ProfileEditorItemContent(
    private val displayName: MutableState<String>,
    private val email: MutableState<String>,
    private val newPassword: MutableState<String>,
    private val confirmation: MutableState<String>,
    private val scope: CoroutineScope,
    private val api: SeedAtlasApiClient,
    private val localePreference: MutableState<String>,
    private val onSessionChange: (SeedAtlasSession) -> Unit,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val notice: MutableState<String?>
) {
    @Composable
    fun LazyItemScope.Content() {
        WorkspaceFormCard {
            // Input longer than 80 characters is cut, not rejected, so pasting 100 characters
            // keeps the first 80.
            OutlinedTextField(
                value = displayName.value,
                onValueChange = { displayName.value = it.take(80) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(saText("Display name", "显示名")) },
                singleLine = true
            )
            // Email is capped at 190 characters in the same way. Here it is only required to be
            // non-blank, and its format is not checked.
            OutlinedTextField(
                value = email.value,
                onValueChange = { email.value = it.take(190) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(saText("Email", "邮箱")) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true
            )
            Text(saText("Account language", "账号语言"), color = WorkspaceMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The chosen chip value is written back into localePreference, which saveProfile
                // receives on save.
                LocalePreferenceChips(
                    value = localePreference.value,
                    onChange = { localePreference.value = it }
                )
            }
            // Neither password field is trimmed or length-capped. The masking only changes how the
            // text is drawn, and the state holds the typed value as entered.
            OutlinedTextField(
                value = newPassword.value,
                onValueChange = { newPassword.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(saText("New password", "新密码")) },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true
            )
            OutlinedTextField(
                value = confirmation.value,
                onValueChange = { confirmation.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(saText("Confirm new password", "确认新密码")) },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true
            )
            // A new password is optional; if entered it needs at least 10 characters and a matching confirmation.
            val canSave = !busy.value &&
                displayName.value.isNotBlank() &&
                email.value.isNotBlank() &&
                (newPassword.value.isBlank() || (newPassword.value.length >= 10 && newPassword.value == confirmation.value))
            // With a 9-character password, saving stays disabled even if the confirmation matches.
            // Because isBlank is used, a password made only of spaces counts as no new password,
            // and then busy, name and email alone decide.
            Button(
                onClick = { scope.launch { saveProfile(busy, error, notice, api, displayName, email, localePreference, newPassword, confirmation, onSessionChange) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = canSave
            ) {
                Text(saText("Save account changes", "保存账号更改"))
            }
        }
    }
}
