/*
 * Submits a seed and its screenshot as a JSON POST to /seeds on the IO dispatcher and returns the
 * server's message field.
 */
package com.elmeto.seedatlas.data

import android.util.Base64

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun SeedAtlasApiClient.postSeedSubmission(submission: SeedAtlasSubmissionRequest): String =
    withContext(Dispatchers.IO) {
        // The WebP bytes become a data URL, and NO_WRAP keeps the base64 free of line breaks.
        val screenshotDataUrl = "data:image/webp;base64," + Base64.encodeToString(submission.screenshotWebp, Base64.NO_WRAP)
        val values = JSONObject()
            .put("seed", submission.seed)
            .put("edition", submission.edition)
            .put("version", submission.version)
            .put("x", submission.x)
            .put("z", submission.z)
            .put("title", submission.title)
            .put("description", submission.description)
            .put("submitter_name", submission.submitterName)
            .put("screenshot", screenshotDataUrl)

        val payload = request("/seeds", "POST", values)
        // optString returns empty text when the reply has no message.
        payload.optString("message")
    }
