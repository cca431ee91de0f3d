/*
 * Renders a sign-in form inside a column: a heading, an identifier field and a masked password
 * field, both bound to states the caller owns. A button launches the login request on the caller's
 * coroutine scope. The busy, error and field states are shared with the caller, so its other views
 * see the same values. On success the session goes to onAuthenticated. On failure the exception
 * message is stored in error.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.elmeto.seedatlas.data.SeedAtlasApiClient
import com.elmeto.seedatlas.data.SeedAtlasSession
import com.elmeto.seedatlas.i18n.saText

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.AccountAuthenticationFormContent(
    identifier: MutableState<String>,
    loginPassword: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    api: SeedAtlasApiClient,
    scope: CoroutineScope,
    onAuthenticated: (SeedAtlasSession) -> Unit,
) {
    FormSectionHeading(
        icon = "user.svg",
        title = saText("Welcome back", "欢迎回来"),
        subtitle = saText(
            "Sign in to continue your synced atlas.",
            "登录后继续使用已同步的地图集。",
        ),
    )
    OutlinedTextField(
        value = identifier.value,
        onValueChange = { identifier.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(saText("Email or username", "邮箱或用户名")) },
        singleLine = true,
    )
    OutlinedTextField(
        value = loginPassword.value,
        onValueChange = { loginPassword.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(saText("Password", "密码")) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
    )
    Button(
        onClick = {
            scope.launch {
                // Set busy first so the button disables and its label reads "Working..." while the
                // request is in flight.
                busy.value = true
                // Clear any earlier failure so only the outcome of this attempt is shown.
                error.value = null
                runCatching {
                    api.login(identifier.value, loginPassword.value)
                }.onSuccess { session ->
                    onAuthenticated(session)
                }.onFailure {
                    // Throwable.message can be null, in which case error stays null after a
                    // failure.
                    error.value = it.message
                }
                // Runs after either outcome, so the button becomes usable again once login returns
                // or throws.
                busy.value = false
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy.value &&
            identifier.value.isNotBlank() &&
            loginPassword.value.isNotBlank(),
        shape = RoundedCornerShape(15.dp),
    ) {
        // The label follows the same busy flag that disables the button, so both change together.
        Text(if (busy.value) saText("Working...", "处理中...") else saText("Login", "登录"))
    }
}
