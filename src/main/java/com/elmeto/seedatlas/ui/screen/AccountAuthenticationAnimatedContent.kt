/*
 * Renders one of two forms inside a WorkspaceFormCard, chosen by the registering flag: the sign-in
 * form, or a registration form with username, email, verification code, password and confirmation
 * fields. All field, busy, error and notice values live in MutableState holders passed to the
 * constructor, so they are shared with the sign-in form and the action objects and survive
 * switches between the two modes. Each button launches a suspend action on the given scope and
 * hands it the state holders rather than copied strings. Both registration buttons read busyState,
 * so neither can be pressed while it is true.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.elmeto.seedatlas.data.SeedAtlasApiClient
import com.elmeto.seedatlas.data.SeedAtlasSession
import com.elmeto.seedatlas.i18n.saText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Content of the sign-in / register switch in AccountAuthentication. */
internal class AccountAuthenticationAnimatedContent(
    private val identifierState: MutableState<String>,
    private val loginPasswordState: MutableState<String>,
    private val scope: CoroutineScope,
    private val api: SeedAtlasApiClient,
    private val onAuthenticated: (SeedAtlasSession) -> Unit,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val usernameState: MutableState<String>,
    private val emailState: MutableState<String>,
    private val codeState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val confirmationState: MutableState<String>,
    private val noticeState: MutableState<String?>,
) {
    @Composable
    operator fun invoke(contentScope: AnimatedContentScope,
        registering: Boolean,
    ) {
        // Delegated reads subscribe this composable to each holder, so a change made anywhere,
        // including inside an action, recomposes the form; busy is only read here, never written.
        val busy by busyState
        // Writes through these delegates go straight into the shared holders, so the typed text is
        // still there after switching to sign-in and back.
        var username by usernameState
        var email by emailState
        var code by codeState
        var password by passwordState
        var confirmation by confirmationState

        // A false flag shows the sign-in form, which gets the same busy and error holders, so a
        // pending request or error message carries over between modes.
        if (!registering) {
            WorkspaceFormCard {
                AccountAuthenticationFormContent(identifierState, loginPasswordState, busyState, errorState, api, scope, onAuthenticated)
            }
        } else {
            WorkspaceFormCard {
                FormSectionHeading(
                    icon = "add.svg",
                    title = saText("Create your atlas", "创建你的地图集"),
                    subtitle =
                        saText(
                            "Verify your email, then keep markers across devices.",
                            "验证邮箱后，即可跨设备保存地图标记。",
                        ),
                )
                OutlinedTextField(
                    username,
                    { username = it },
                    Modifier.fillMaxWidth(),
                    label = { Text(saText("Username", "用户名")) },
                    supportingText = { Text(saText("Public display name", "公开显示名称")) },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(saText("Email", "邮箱")) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    singleLine = true,
                )
                // Enabled only when not busy and the email has a non-space character, so an email
                // of "   " keeps it disabled.
                OutlinedButton(
                    onClick = { scope.launch { SendRegistrationCodeAction(busyState, errorState, api, emailState, noticeState)() } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy && email.isNotBlank(),
                ) {
                    Text(saText("Send code", "发送验证码"))
                }
                // Pasting "12-34 56 78" leaves "123456", because the two extra digits are cut off;
                // the length of six is what the register button checks for.
                OutlinedTextField(
                    value = code,
                    // Keep digits only, at most six of them
                    onValueChange = { code = it.filter { item -> item.isDigit() }.take(6) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(saText("Verification code", "验证码")) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                // The ten-character hint is not enforced here; typing stays free, and only the
                // register button's enabled rule uses the length.
                OutlinedTextField(
                    password,
                    { password = it },
                    Modifier.fillMaxWidth(),
                    label = { Text(saText("Password", "密码")) },
                    supportingText = { Text(saText("At least 10 characters", "至少 10 个字符")) },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                )
                OutlinedTextField(
                    confirmation,
                    { confirmation = it },
                    Modifier.fillMaxWidth(),
                    label = { Text(saText("Confirm password", "确认密码")) },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                )
                // The enabled rule needs every condition at once: with username "ann", any
                // non-blank email, code "123456" and password and confirmation both "abcdefghij"
                // (10 characters) it is enabled; a code "12345", a nine-character password, or a
                // confirmation differing by one character disables it.
                Button(
                    onClick = {
                        scope.launch {
                            // A new RegisterAction is built on each click and invoked inside the
                            // launched coroutine, so the work continues on scope after the click
                            // handler returns and reads the holders' values at the time it runs.
                            RegisterAction(
                                onAuthenticated,
                                busyState,
                                errorState,
                                api,
                                usernameState,
                                emailState,
                                codeState,
                                passwordState,
                                confirmationState,
                            )()
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled =
                        !busy &&
                            username.isNotBlank() &&
                            email.isNotBlank() &&
                            code.length == 6 &&
                            password.length >= 10 &&
                            password == confirmation,
                    shape = RoundedCornerShape(15.dp),
                ) {
                    Text(saText("Verify and register", "验证并注册"))
                }
            }
        }
    }
}
