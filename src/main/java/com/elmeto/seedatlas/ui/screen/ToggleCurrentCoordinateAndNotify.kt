/*
 * Toggles whether the current coordinate is saved for the active seed, version and dimension, then
 * reloads the saved lists and shows a toast. When cloud storage is on, a new marker goes to the
 * API first and is then written locally on the IO dispatcher. A saved marker is deleted remotely
 * first when cloud storage is on, then locally. Any failure except cancellation becomes a toast
 * built by markerFailureMessage.
 */
package com.elmeto.seedatlas.ui.screen

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.elmeto.seedatlas.data.SavedCoordinate
import com.elmeto.seedatlas.data.SeedAtlasApiClient
import com.elmeto.seedatlas.data.SeedAtlasDatabase
import com.elmeto.seedatlas.data.SeedAtlasMarkerRequest
import com.elmeto.seedatlas.data.SeedAtlasSyncedMarker
import com.elmeto.seedatlas.data.SeedMapVersion
import com.elmeto.seedatlas.i18n.saText
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun toggleCurrentCoordinateAndNotify(
    savedCoordinates: MutableState<List<SavedCoordinate>>,
    version: SeedMapVersion,
    currentCoordinate: SelectedCoordinate,
    activeSeed: MutableLongState,
    dimensionValue: MutableIntState,
    api: SeedAtlasApiClient,
    context: Context,
    cloudStorageEnabled: MutableState<Boolean>,
    database: SeedAtlasDatabase,
    storageScope: MutableState<String>,
    submissionDisplayName: MutableState<String>,
    sharedViewingEnabled: MutableState<Boolean>,
    favorites: MutableState<Set<FavoriteSeed>>,
    markerAuthenticated: MutableState<Boolean>,
) {
    // Only entries owned by the current user match, so a coordinate saved by someone else at the
    // same spot counts as absent and a new marker is created.
    val existing = savedCoordinates.value.firstOrNull { coordinate ->
        coordinate.seed == activeSeed.longValue &&
            coordinate.versionKey == version.key &&
            coordinate.dimension == dimensionValue.intValue &&
            coordinate.x == currentCoordinate.x &&
            coordinate.z == currentCoordinate.z &&
            coordinate.ownedByCurrentUser
    }
    try {
        if (existing == null) {
            // The same prefixed random id goes to both the remote request and the local save, so
            // they refer to one marker.
            val clientId = "android-${UUID.randomUUID()}"
            // With cloud storage off, the marker stays null and only the local save runs.
            val synced: SeedAtlasSyncedMarker? = if (cloudStorageEnabled.value) {
                api.saveMarker(SeedAtlasMarkerRequest(clientId, activeSeed.longValue.toString(), version.edition.queryValue, version.label, dimensionValue.intValue, currentCoordinate.x, currentCoordinate.z, "Saved place", "explore"))
            } else {
                null
            }
            withContext(Dispatchers.IO) {
                saveCoordinateFromMarker(
                    database = database,
                    version = version,
                    marker = synced,
                    currentCoordinate = currentCoordinate,
                    clientId = clientId,
                    activeSeed = activeSeed,
                    dimensionValue = dimensionValue,
                    storageScope = storageScope,
                    submissionDisplayName = submissionDisplayName
                )
            }
        } else {
            // The remote delete runs before the local one. If it throws, the catch skips the local
            // delete, so the row stays.
            if (cloudStorageEnabled.value) {
                api.deleteMarker(existing.clientId)
            }
            withContext(Dispatchers.IO) { deleteSavedCoordinate(database, existing) }
        }
        refreshSavedItems(
            storageScope = storageScope,
            sharedViewingEnabled = sharedViewingEnabled,
            database = database,
            favorites = favorites,
            savedCoordinates = savedCoordinates
        )
        // existing still holds the state from before the toggle, so it chooses between the saved
        // and removed messages.
        Toast.makeText(context, saText(if (existing == null) "Marker saved" else "Coordinate removed from saved items"), Toast.LENGTH_SHORT).show()
    } catch (error: Throwable) {
        // Rethrow cancellation so the coroutine stops instead of showing a failure toast.
        if (error is CancellationException) throw error
        Toast.makeText(context, markerFailureMessage(markerAuthenticated, cloudStorageEnabled, sharedViewingEnabled, storageScope, database, favorites, savedCoordinates, error), Toast.LENGTH_SHORT).show()
    }
}
