/*
 * Runs one sign-in attempt with the current field values, passes the session to the caller on
 * success and puts the failure text into error, with busy raised throughout.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.runtime.MutableState
import com.elmeto.seedatlas.data.SeedAtlasApiClient
import com.elmeto.seedatlas.data.SeedAtlasSession

internal suspend fun loginAccount(
    api: SeedAtlasApiClient,
    identifier: MutableState<String>,
    loginPassword: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    onAuthenticated: (SeedAtlasSession) -> Unit,
) {
    busy.value = true
    // Clears a stale error before the new attempt.
    error.value = null
    runCatching { api.login(identifier.value, loginPassword.value) }
        .onSuccess(onAuthenticated)
        .onFailure { failure -> error.value = failure.message }
    // runCatching keeps a thrown failure from skipping this reset.
    busy.value = false
}
