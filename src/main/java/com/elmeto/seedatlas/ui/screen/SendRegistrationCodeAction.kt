/*
 * Asks the API to send a registration code to the current email value, along with the active
 * language tag lowercased using the root locale, so "en-US" becomes "en-us".
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.runtime.MutableState

import com.elmeto.seedatlas.data.SeedAtlasApiClient
import com.elmeto.seedatlas.i18n.activeSeedAtlasLanguageTag

import java.util.Locale

internal class SendRegistrationCodeAction(
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val api: SeedAtlasApiClient,
    private val email: MutableState<String>,
    private val notice: MutableState<String?>,
) {
    suspend operator fun invoke() {
        busy.value = true
        error.value = null
        runCatching {
            api.sendRegistrationCode(
                email = email.value,
                locale = activeSeedAtlasLanguageTag().lowercase(Locale.ROOT),
            )
        }.onSuccess {
            // The string the API returns becomes a notice for the form to show; failures go to
            // error instead.
            notice.value = it
        }.onFailure {
            error.value = it.message
        }
        busy.value = false
    }
}
