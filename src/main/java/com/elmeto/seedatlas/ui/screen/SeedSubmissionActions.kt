/*
 * Renders the action row at the bottom of a seed submission form. One button hands control back
 * through onRetake. The other builds a SeedAtlasSubmissionRequest from the draft and the caller's
 * text states, then sends it through the API client in the given coroutine scope. The caller owns
 * the submitting and error states: submitting disables both buttons while a request is in flight,
 * and error receives the failure message. On success a toast is shown and onDismiss closes the
 * form.
 */
package com.elmeto.seedatlas.ui.screen

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.elmeto.seedatlas.data.SeedAtlasApiClient
import com.elmeto.seedatlas.data.SeedAtlasSubmissionRequest
import com.elmeto.seedatlas.i18n.saText
import com.elmeto.seedatlas.ui.SvgIcon
import kotlinx.coroutines.launch

/**
 * 种子提交表单底部的操作行：重新选择截图与提交审核。
 */
@Composable
internal fun LazyItemScope.SeedSubmissionActions(onRetake: () -> Unit, signedIn: Boolean, scope: kotlinx.coroutines.CoroutineScope, api: SeedAtlasApiClient, draft: SeedSubmissionDraft, title: MutableState<String>, description: MutableState<String>, profileName: String, submitterName: MutableState<String>, context: Context, onDismiss: () -> Unit, submitting: MutableState<Boolean>, error: MutableState<String?>) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Disabled during a submission so the draft cannot be replaced while a request built from
        // it is still running.
        OutlinedButton(
                onClick = onRetake,
                enabled = !submitting.value,
                modifier = Modifier.weight(1f)
            ) { Text(saText("Choose new", "重新选择")) }
        // Enabled only when no submission is running, the title has non-whitespace text, and the
        // user is either signed in or has typed a submitter name; for example, signed out with a
        // blank name keeps it disabled. Clearing error before launching removes the message from
        // an earlier failed attempt.
        Button(
                onClick = {
                    submitting.value = true
                    error.value = null
                    scope.launch {
                        // runCatching turns an exception thrown by submitSeed into the onFailure
                        // branch, so it ends up in error instead of escaping the coroutine.
                        runCatching {
                            // All text fields are trimmed, and the submitter name comes from
                            // profileName when signed in, otherwise from the typed field.
                            api.submitSeed(
                                SeedAtlasSubmissionRequest(
                                    seed = draft.seed,
                                    edition = draft.edition,
                                    version = draft.version,
                                    x = draft.x,
                                    z = draft.z,
                                    title = title.value.trim(),
                                    description = description.value.trim(),
                                    submitterName = if (signedIn) profileName.trim() else submitterName.value.trim(),
                                    screenshotWebp = draft.screenshotWebp,
                                )
                            )
                        }.onSuccess { message ->
                            Toast.makeText(
                                context,
                                message.ifBlank { saText("Submission received for review.", "种子已提交，等待审核。") },
                                Toast.LENGTH_LONG
                            ).show()
                            // A blank server message is replaced by a localized default in the
                            // toast, and the form closes only on this success path.
                            onDismiss()
                        }.onFailure { error.value = it.message ?: saText("SeedAtlas online services are temporarily unavailable.") }
                        // Runs after either outcome, re-enabling the buttons; after a failure the
                        // form stays open and shows the message from error.
                        submitting.value = false
                    }
                },
                enabled = !submitting.value && title.value.isNotBlank() && (signedIn || submitterName.value.isNotBlank()),
                colors = ButtonDefaults.buttonColors(containerColor = SeedAtlasLime),
                modifier = Modifier.weight(1f)
            ) {
                // The same 16 dp leading slot shows a white spinner while submitting and the send
                // icon otherwise.
                if (submitting.value) {
                    CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(16.dp), color = Color.White)
                } else {
                    SvgIcon(assetName = "send.svg", contentDescription = null, size = 16.dp)
                }
                Text(
                    if (submitting.value) saText("Submitting…", "提交中…") else saText("Submit for review", "提交审核"),
                    Modifier.padding(start = 7.dp),
                    maxLines = 1
                )
            }
    }
    }
