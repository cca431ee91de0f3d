/*
 * Saves a marker at a selected point, first sending it to the server when cloud storage is on,
 * then writing a local coordinate, reloading the saved lists and reporting the outcome in a toast.
 * The server result, or null, goes to the local save along with the same client id. Any failure
 * other than cancellation becomes a toast built from the current marker and storage state.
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
import com.elmeto.seedatlas.data.SeedMapVersion
import com.elmeto.seedatlas.i18n.saText
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveMarkerAndRefresh(
    api: SeedAtlasApiClient,
    version: SeedMapVersion,
    point: SelectedCoordinate,
    label: String,
    icon: String,
    context: Context,
    cloudStorageEnabled: MutableState<Boolean>,
    activeSeed: MutableLongState,
    dimensionValue: MutableIntState,
    database: SeedAtlasDatabase,
    storageScope: MutableState<String>,
    submissionDisplayName: MutableState<String>,
    sharedViewingEnabled: MutableState<Boolean>,
    favorites: MutableState<Set<FavoriteSeed>>,
    savedCoordinates: MutableState<List<SavedCoordinate>>,
    markerAuthenticated: MutableState<Boolean>
) {
    // A fresh random id is made on each call, so saving the same point twice still gives two
    // different client ids.
    val clientId = "android-${UUID.randomUUID()}"
    runCatching {
        // The marker is only sent to the server when cloud storage is on; otherwise it is kept locally.
        val synced = if (cloudStorageEnabled.value) api.saveMarker(
            SeedAtlasMarkerRequest(clientId, activeSeed.longValue.toString(), version.edition.queryValue, version.label, dimensionValue.intValue, point.x, point.z, label, icon)
        ) else null
        // Runs the database write on the IO dispatcher; a false result selects the "A marker
        // already exists here" toast below.
        val created = withContext(Dispatchers.IO) { saveCoordinateFromMarker(database, version, synced, point, clientId, label, icon, activeSeed, dimensionValue, storageScope, submissionDisplayName) }
        database.refreshSavedItems(storageScope, sharedViewingEnabled, favorites, savedCoordinates)
        Toast.makeText(context, saText(if (created) "Marker saved" else "A marker already exists here"), Toast.LENGTH_SHORT).show()
    }.onFailure {
        // runCatching also catches cancellation, so it is rethrown here to let the coroutine stop
        // instead of showing an error toast.
        if (it is CancellationException) throw it
        Toast.makeText(context, database.markerFailureMessage(markerAuthenticated, cloudStorageEnabled, sharedViewingEnabled, storageScope, favorites, savedCoordinates, it), Toast.LENGTH_SHORT).show()
    }
}
