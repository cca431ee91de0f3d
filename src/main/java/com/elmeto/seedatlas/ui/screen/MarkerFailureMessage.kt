/*
 * Turns a failed marker call into user-facing text and, when the session has expired, also resets
 * the cloud state. Any error other than a SeedAtlasApiException with status 401, such as a 500 or
 * a network exception, leaves every state untouched and only yields a message. The extension form
 * just moves the database into the receiver position.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.runtime.MutableState
import com.elmeto.seedatlas.data.SavedCoordinate
import com.elmeto.seedatlas.data.SeedAtlasApiException
import com.elmeto.seedatlas.data.SeedAtlasDatabase
import com.elmeto.seedatlas.i18n.saText

/**
 * The toast text for a failed cloud call. A 401 means the session is gone: cloud storage is
 * turned off and the lists fall back to the "local" scope.
 */
internal suspend fun markerFailureMessage(
    markerAuthenticated: MutableState<Boolean>,
    cloudStorageEnabled: MutableState<Boolean>,
    sharedViewingEnabled: MutableState<Boolean>,
    storageScope: MutableState<String>,
    database: SeedAtlasDatabase,
    favorites: MutableState<Set<FavoriteSeed>>,
    savedCoordinates: MutableState<List<SavedCoordinate>>,
    error: Throwable,
): String {
    if (error !is SeedAtlasApiException || error.status != 401) {
        // A null message, as from an exception built without one, falls back to the localized
        // outage text.
        return error.message ?: saText("SeedAtlas online services are temporarily unavailable.")
    }
    // The flags and scope must change before refreshSavedItems runs, because it reads
    // storageScope.value to choose which lists to reload. In the other order, the lists would be
    // reloaded from the old scope.
    markerAuthenticated.value = false
    cloudStorageEnabled.value = false
    storageScope.value = "local"
    refreshSavedItems(storageScope, sharedViewingEnabled, database, favorites, savedCoordinates)
    return saText("Your session expired. Sign in again.") + " " + saText("Switched to local storage.")
}

internal suspend fun SeedAtlasDatabase.markerFailureMessage(
    markerAuthenticated: MutableState<Boolean>,
    cloudStorageEnabled: MutableState<Boolean>,
    sharedViewingEnabled: MutableState<Boolean>,
    storageScope: MutableState<String>,
    favorites: MutableState<Set<FavoriteSeed>>,
    savedCoordinates: MutableState<List<SavedCoordinate>>,
    error: Throwable,
): String = markerFailureMessage(markerAuthenticated, cloudStorageEnabled, sharedViewingEnabled, storageScope, this, favorites, savedCoordinates, error)
