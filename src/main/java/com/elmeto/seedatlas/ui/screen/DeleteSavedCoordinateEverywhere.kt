/*
 * Removes a coordinate the current user owns from the cloud marker store when cloud storage is on,
 * then from the local database, and then reloads the favorites and saved-coordinate lists. Entries
 * owned by others are left alone. Any failure becomes a short toast whose text comes from
 * markerFailureMessage, which is handed the same shared state holders.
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

internal suspend fun deleteSavedCoordinateEverywhere(
    saved: SavedCoordinate,
    api: SeedAtlasApiClient,
    cloudStorageEnabled: MutableState<Boolean>,
    database: SeedAtlasDatabase,
    storageScope: MutableState<String>,
    sharedViewingEnabled: MutableState<Boolean>,
    favorites: MutableState<Set<FavoriteSeed>>,
    savedCoordinates: MutableState<List<SavedCoordinate>>,
    context: Context,
    markerAuthenticated: MutableState<Boolean>
) {
    // A coordinate owned by someone else returns silently, with no toast and no refresh.
    if (!saved.ownedByCurrentUser) return
    // An exception from the remote delete, the local delete or the refresh is caught here and
    // shown as a toast instead of reaching the caller; only a cancellation goes on to it.
    runCatching {
        // With cloud storage off only the local row is removed. The remote delete is keyed by
        // clientId, while the local delete uses id.
        if (saved.ownedByCurrentUser && cloudStorageEnabled.value) {
            api.deleteMarker(saved.clientId)
        }
        withContext(Dispatchers.IO) {
            database.deleteCoordinate(saved.id)
        }
        // This reload runs only after both deletes succeed, because a throw jumps straight to
        // onFailure.
        refreshSavedItems(storageScope, sharedViewingEnabled, database, favorites, savedCoordinates)
    }.onFailure { error ->
        if (error is CancellationException) throw error
        val message = markerFailureMessage(
            markerAuthenticated,
            cloudStorageEnabled,
            sharedViewingEnabled,
            storageScope,
            database,
            favorites,
            savedCoordinates,
            error
        )
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
