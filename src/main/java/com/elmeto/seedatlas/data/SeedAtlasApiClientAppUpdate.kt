/*
 * Fetches update information for a release channel on the IO dispatcher and maps the JSON reply
 * into a SeedAtlasAppUpdate, filling any missing fields from the caller's arguments or from
 * org.json defaults.
 */
package com.elmeto.seedatlas.data

import java.net.URLEncoder

import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SeedAtlasApiClient.loadAppUpdate(channel: String, currentVersionCode: Int): SeedAtlasAppUpdate =
    withContext(Dispatchers.IO) {
        // The channel is URL-encoded so that spaces or symbols cannot break the query string,
        // while the version code is an Int and goes in unencoded.
        val encodedChannel = URLEncoder.encode(channel, Charsets.UTF_8.name())
        val payload = request("/app-update?channel=$encodedChannel&versionCode=$currentVersionCode")

        // A missing latestVersionCode falls back to the caller's currentVersionCode, so both codes
        // match; missing booleans read as false.
        SeedAtlasAppUpdate(
            channel = payload.optString("channel", channel),
            enabled = payload.optBoolean("enabled"),
            updateAvailable = payload.optBoolean("updateAvailable"),
            currentVersionCode = payload.optInt("currentVersionCode", currentVersionCode),
            latestVersionCode = payload.optInt("latestVersionCode", currentVersionCode),
            latestVersionName = payload.optString("latestVersionName"),
            downloadUrl = payload.optString("downloadUrl"),
            releaseNotes = payload.optString("releaseNotes"),
            publishedAt = payload.optString("publishedAt")
        )
    }
