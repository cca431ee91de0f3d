/*
 * Holds an app update record as plain values: channel, enabled flag, current and latest versions,
 * download URL and release notes.
 */
package com.elmeto.seedatlas.data

data class SeedAtlasAppUpdate(
    val channel: String,
    val enabled: Boolean,
    val updateAvailable: Boolean,
    val currentVersionCode: Int,
    val latestVersionCode: Int,
    val latestVersionName: String,
    val downloadUrl: String,
    val releaseNotes: String,
    val publishedAt: String,
)
