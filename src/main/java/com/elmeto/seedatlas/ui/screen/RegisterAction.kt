/*
 * Wraps the registration request in a suspend callable. It reads the five form states only when
 * invoked, so it always sends the current input. It sets the shared busy flag for the length of
 * the call, then either hands the new session to onAuthenticated or stores the failure message in
 * error.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.runtime.MutableState

import com.elmeto.seedatlas.data.SeedAtlasApiClient
import com.elmeto.seedatlas.data.SeedAtlasSession

internal class RegisterAction(
    private val onAuthenticated: (SeedAtlasSession) -> Unit,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val api: SeedAtlasApiClient,
    private val username: MutableState<String>,
    private val email: MutableState<String>,
    private val code: MutableState<String>,
    private val password: MutableState<String>,
    private val confirmation: MutableState<String>,
) {
    suspend operator fun invoke() {
        busy.value = true
        error.value = null
        runCatching {
            api.register(
                username = username.value,
                email = email.value,
                verificationCode = code.value,
                password = password.value,
                passwordConfirmation = confirmation.value,
            )
        }.onSuccess { session ->
            onAuthenticated(session)
        }.onFailure {
            error.value = it.message
        }
        // Reset after both branches so the form re-enables whether registration succeeded or
        // failed.
        busy.value = false
    }
}
