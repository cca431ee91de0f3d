/*
 * Renders the account sign-in panel as one lazy-list item that animates between a login form and a
 * registration form, chosen by registerMode. Every field reads and writes a caller-owned
 * MutableState, so typed text survives the mode switch and recomposition. The single submit button
 * validates first. It then launches a coroutine on the caller's scope that calls the API client,
 * hands the returned session to onAuthenticated, and routes any thrown message into error. busy
 * disables the button for the length of the call, and the notice and error banners appear only
 * while their states are non-null.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.elmeto.seedatlas.data.SeedAtlasApiClient
import com.elmeto.seedatlas.data.SeedAtlasSession
import com.elmeto.seedatlas.i18n.saText
import com.elmeto.seedatlas.ui.SeedAtlasMotion
import com.elmeto.seedatlas.ui.SeedAtlasMotionDirection
import com.elmeto.seedatlas.ui.seedAtlasContentTransform
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun LazyItemScope.AccountAuthenticationModeItem(
    registerMode: MutableState<Boolean>,
    identifier: MutableState<String>,
    loginPassword: MutableState<String>,
    scope: CoroutineScope,
    api: SeedAtlasApiClient,
    onAuthenticated: (SeedAtlasSession) -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    username: MutableState<String>,
    email: MutableState<String>,
    code: MutableState<String>,
    password: MutableState<String>,
    confirmation: MutableState<String>,
    notice: MutableState<String?>,
) {
  // The transition runs Forward when moving into registration and Backward when returning to
  // login; animateContentSize smooths the height change between the five-field register form and
  // the two-field login form.
  AnimatedContent(
    targetState = registerMode.value,
    modifier = Modifier.fillMaxWidth().animateContentSize(animationSpec = SeedAtlasMotion.spatialSpring()),
    transitionSpec = { seedAtlasContentTransform(if (targetState) SeedAtlasMotionDirection.Forward else SeedAtlasMotionDirection.Backward) },
    label = "authentication-mode",
  ) { registerPage ->

    Column(
      verticalArrangement = Arrangement.spacedBy(8.dp),
      modifier = Modifier.fillMaxWidth()
    ) {

      // registerPage is the value AnimatedContent passes to each page, not registerMode.value read
      // directly, so the outgoing page keeps rendering its own form during the transition.
      if (registerPage) {
        OutlinedTextField(
          value = username.value,
          onValueChange = { username.value = it },
          singleLine = true,
          label = { Text(text = saText("Username", "用户名")) },
          modifier = Modifier.fillMaxWidth(),
        )

        OutlinedTextField(
          value = email.value,
          onValueChange = { email.value = it },
          singleLine = true,
          label = { Text(text = saText("Email", "邮箱")) },
          modifier = Modifier.fillMaxWidth(),
        )

        OutlinedTextField(
          value = code.value,
          onValueChange = { code.value = it },
          singleLine = true,
          label = { Text(text = saText("Code (to be implemented)", "验证码 (未实现)")) },
          modifier = Modifier.fillMaxWidth(),
        )

        // Both password fields are masked on screen and are sent untrimmed, unlike username, email
        // and code.
        OutlinedTextField(
          value = password.value,
          onValueChange = { password.value = it },
          visualTransformation = PasswordVisualTransformation(),
          singleLine = true,
          label = { Text(text = saText("Password", "密码")) },
          modifier = Modifier.fillMaxWidth(),
        )

        OutlinedTextField(
          value = confirmation.value,
          onValueChange = { confirmation.value = it },
          visualTransformation = PasswordVisualTransformation(),
          singleLine = true,
          label = { Text(text = saText("Confirm password", "确认密码")) },
          modifier = Modifier.fillMaxWidth(),
        )
      }

      else {
        // Login mode uses its own identifier and loginPassword states, separate from the
        // registration fields.
        OutlinedTextField(
          value = identifier.value,
          onValueChange = { identifier.value = it },
          singleLine = true,
          label = { Text(text = saText("Username or email", "用户名或邮箱")) },
          modifier = Modifier.fillMaxWidth(),
        )

        OutlinedTextField(
          value = loginPassword.value,
          onValueChange = { loginPassword.value = it },
          visualTransformation = PasswordVisualTransformation(),
          singleLine = true,
          label = { Text(text = saText("Password", "密码")) },
          modifier = Modifier.fillMaxWidth(),
        )
      }

      // Neutral notice banner, drawn only while notice is non-null; each submit clears it.
      notice.value?.let { value ->

        Surface(
          shape = RoundedCornerShape(20.dp),
          color = MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.62f),
          modifier = Modifier.fillMaxWidth(),
        ) {

          Text(
            text = value,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
          )

        }

      }

      // Error banner for the local mismatch message or an API failure message; it sits below the
      // notice, so both can show at once.
      error.value?.let { value ->

        Surface(
          shape = RoundedCornerShape(20.dp),
          color = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.72f),
          modifier = Modifier.fillMaxWidth(),
        ) {

          Text(
            text = value,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onErrorContainer,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
          )

        }

      }

      Button(
        onClick = action@{
          // Both messages are cleared at the start of every attempt so results from an earlier try
          // don't linger.
          error.value = null
          notice.value = null
          // The mismatch check runs locally before any network call; e.g. "abc" against "abd" sets
          // the error and returns without launching. Login mode skips this check.
          if (registerPage && password.value != confirmation.value) {
            error.value = saText("The two passwords do not match", "两次输入的密码不一致")
            return@action
          }
          scope.launch {
            // busy turns true inside the coroutine, which disables the button and switches its
            // label to the working text until the call settles.
            busy.value = true
            // onAuthenticated also runs inside runCatching, so an exception thrown by the callback
            // is shown in error just like an API failure.
            val result = runCatching {
              if (registerPage) {
                onAuthenticated(
                  api.register(
                    username = username.value.trim(),
                    email = email.value.trim(),
                    verificationCode = code.value.trim(),
                    password = password.value,
                    passwordConfirmation = confirmation.value,
                  ),
                )
                true
              } else {
                val session = api.login(identifier = identifier.value, password = loginPassword.value)
                onAuthenticated(session)
                true
              }
            }
            // A failure whose message is null falls back to the fixed "Login failed" text in both
            // modes.
            result.onFailure { error.value = it.message ?: "Login failed" }
            // Reached after success or failure because runCatching keeps exceptions from escaping,
            // so the button is re-enabled either way.
            busy.value = false
          }
        },
        enabled = !busy.value,
        colors = ButtonDefaults.buttonColors(
          containerColor = MaterialTheme.colorScheme.secondary,
          contentColor = MaterialTheme.colorScheme.onSecondary,
        ),
        modifier = Modifier
          .fillMaxWidth()
          .height(50.dp),
      ) {
        Text(
          text = when {
            // busy takes precedence over the mode in the label.
            busy.value -> saText("Working...", "处理中...")
            registerPage -> saText("Register", "注册")
            else -> saText("Login", "登录")
          },
        )}

    }

  }
}
