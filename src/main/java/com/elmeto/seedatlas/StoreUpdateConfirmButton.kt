/*
 * Confirm button of the store update prompt: it hides the prompt, then asks MainActivity to open
 * the Google Play page.
 */
package com.elmeto.seedatlas

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class StoreUpdateConfirmButton(
    private val showStoreUpdatePrompt: MutableState<Boolean>,
    private val activity: MainActivity,
) {
    @Composable
    operator fun invoke() {
        val openGooglePlay =
            remember(showStoreUpdatePrompt, activity) {
                {
                    // The prompt is hidden first, so it closes even when openGooglePlay ends in
                    // its failure toast.
                    showStoreUpdatePrompt.value = false
                    activity.openGooglePlay()
                }
            }
        TextButton(onClick = openGooglePlay) { Text("前往 Google Play") }
    }
}
