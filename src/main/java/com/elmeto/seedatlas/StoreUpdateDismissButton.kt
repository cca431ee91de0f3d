/*
 * Dismiss button of the store update prompt, and clicking it only hides the prompt by clearing the
 * shared flag.
 */
package com.elmeto.seedatlas

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class StoreUpdateDismissButton(
    private val showStoreUpdatePrompt: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Keyed on the state holder so the click lambda survives recompositions.
        val dismissUpdatePrompt = remember(showStoreUpdatePrompt) { { showStoreUpdatePrompt.value = false } }
        TextButton(onClick = dismissUpdatePrompt) { Text("稍后") }
    }
}
