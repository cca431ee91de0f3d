/*
 * Suspends for 1,800 ms, then sets the pairing-copied flag back to false.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun resetPairingCopiedAfterDelay(pairingCopied: MutableState<Boolean>) {
    delay(1_800)
    pairingCopied.value = false
}
