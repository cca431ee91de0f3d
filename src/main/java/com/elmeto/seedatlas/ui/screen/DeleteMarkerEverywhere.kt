/*
 * Removes a marker owned by the current user from the cloud when cloud storage is on and from the
 * local database, then hands the favorites and saved-coordinate holders to refreshSavedItems. Any
 * failure in these steps ends the sequence and shows a short toast whose text markerFailureMessage
 * builds from the same state holders and the error.
 */
package com.elmeto.seedatlas.ui.screen

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.elmeto.seedatlas.data.SavedCoordinate
import com.elmeto.seedatlas.data.SeedAtlasApiClient
import com.elmeto.seedatlas.data.SeedAtlasDatabase
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Deletes a marker the current user owns: from the cloud first when cloud storage is on, then from
 * the local database, then reloads the saved lists.
 */
internal suspend fun deleteMarkerEverywhere(
    marker: SavedCoordinate,
    api: SeedAtlasApiClient,
    cloudStorageEnabled: MutableState<Boolean>,
    database: SeedAtlasDatabase,
    storageScope: MutableState<String>,
    sharedViewingEnabled: MutableState<Boolean>,
    favorites: MutableState<Set<FavoriteSeed>>,
    savedCoordinates: MutableState<List<SavedCoordinate>>,
    context: Context,
    markerAuthenticated: MutableState<Boolean>,
) {
    // Markers owned by others are left alone, and no message is shown.
    if (!marker.ownedByCurrentUser) return
    // runCatching also catches CancellationException, so the failure handler rethrows it rather
    // than showing a toast.
    runCatching {
        if (cloudStorageEnabled.value) {
            // The remote delete runs first, so if it throws, the local row is kept and the failure
            // toast is shown.
            api.deleteMarker(marker.clientId)
        }
        // The database delete runs on the IO dispatcher, not the caller's.
        withContext(Dispatchers.IO) { database.deleteCoordinate(marker.id) }
        // Reached only after both deletes succeed; if the refresh itself throws, the marker is
        // already gone yet the failure toast still shows.
        refreshSavedItems(
            storageScope = storageScope,
            sharedViewingEnabled = sharedViewingEnabled,
            database = database,
            favorites = favorites,
            savedCoordinates = savedCoordinates,
        )
    }.onFailure { error ->
        if (error is CancellationException) throw error
        // The toast text comes from markerFailureMessage, which receives the same state holders
        // and the error.
        Toast.makeText(
            context,
            markerFailureMessage(
                markerAuthenticated = markerAuthenticated,
                cloudStorageEnabled = cloudStorageEnabled,
                sharedViewingEnabled = sharedViewingEnabled,
                storageScope = storageScope,
                database = database,
                favorites = favorites,
                savedCoordinates = savedCoordinates,
                error = error,
            ),
            Toast.LENGTH_SHORT,
        ).show()
    }
}
