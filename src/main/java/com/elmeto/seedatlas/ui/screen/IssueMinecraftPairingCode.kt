/*
 * Requests a fresh Minecraft pairing code while holding busy true and after clearing any earlier
 * error. On success the code is stored and the copied flag reset, so a new code never appears
 * already copied; on failure error receives the exception's message.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.runtime.MutableState
import com.elmeto.seedatlas.data.SeedAtlasApiClient
import com.elmeto.seedatlas.data.SeedAtlasMinecraftPairingCode

internal suspend fun issueMinecraftPairingCode(
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    api: SeedAtlasApiClient,
    minecraftPairing: MutableState<SeedAtlasMinecraftPairingCode?>,
    pairingCopied: MutableState<Boolean>,
) {
    busy.value = true
    error.value = null
    runCatching { api.issueMinecraftPairingCode() }
        .onSuccess { pairing ->
            minecraftPairing.value = pairing
            pairingCopied.value = false
        }
        .onFailure { failure -> error.value = failure.message }
    busy.value = false
}
