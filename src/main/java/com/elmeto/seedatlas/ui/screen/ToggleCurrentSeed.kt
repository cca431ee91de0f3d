/*
 * Adds or removes the active seed for the current version and dimension from saved items, then
 * refreshes the saved lists and reports the outcome in a toast. In cloud mode it calls the API
 * first and then mirrors the result into the database on the IO dispatcher. Otherwise it writes
 * only to the database, under the "local" storage scope. Callers pass isFavorite as the current
 * saved state, so true means remove and false means add.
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
import com.elmeto.seedatlas.data.SeedMapVersion
import com.elmeto.seedatlas.i18n.saText
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun toggleCurrentSeed(
    isFavorite: Boolean,
    context: Context,
    cloudStorageEnabled: MutableState<Boolean>,
    api: SeedAtlasApiClient,
    version: SeedMapVersion,
    favorites: MutableState<Set<FavoriteSeed>>,
    activeSeed: MutableLongState,
    dimensionValue: MutableIntState,
    database: SeedAtlasDatabase,
    markerAuthenticated: MutableState<Boolean>,
    sharedViewingEnabled: MutableState<Boolean>,
    storageScope: MutableState<String>,
    savedCoordinates: MutableState<List<SavedCoordinate>>,
    submissionDisplayName: MutableState<String>,
) {
    // Only the cloud failure handler sets this flag, and it stops the success toast after the
    // refresh.
    var failed = false
    if (cloudStorageEnabled.value) {
        // Any API or database error in cloud mode becomes a toast instead of propagating to the
        // caller, and no success toast follows it.
        runCatching {
            if (isFavorite) {
                // The match needs the seed, version key and dimension to all agree, and it yields
                // the clientId of the cloud record; with no match the API delete is skipped but
                // the database delete still runs.
                favorites.value
                    .firstOrNull {
                        it.seed == activeSeed.longValue &&
                            it.versionKey == version.key &&
                            it.dimension == dimensionValue.intValue
                    }
                    ?.let { api.deleteFavorite(it.clientId) }
                withContext(Dispatchers.IO) {
                    deleteCloudSeed(database, version, activeSeed, dimensionValue)
                }
            } else {
                // A fresh id is made on each save, so saving the same seed twice sends two
                // different client ids.
                val clientId = "android-${UUID.randomUUID()}"
                // The API result goes to saveCloudSeed, so the database write happens only after
                // the server call returns without an error.
                val favorite = api.saveFavorite(
                    clientId = clientId,
                    seed = activeSeed.longValue.toString(),
                    edition = version.edition.queryValue,
                    version = version.label,
                    dimension = dimensionValue.intValue,
                )
                withContext(Dispatchers.IO) {
                    saveCloudSeed(database, version, favorite, activeSeed, dimensionValue)
                }
            }
        }.onFailure { error ->
            if (error is CancellationException) throw error
            failed = true
            Toast.makeText(
                context,
                markerFailureMessage(
                    markerAuthenticated,
                    cloudStorageEnabled,
                    sharedViewingEnabled,
                    storageScope,
                    database,
                    favorites,
                    savedCoordinates,
                    error,
                ),
                Toast.LENGTH_SHORT,
            ).show()
        }
    } else {
        // Local mode has no runCatching, so a database exception propagates and skips both the
        // refresh and the toast.
        withContext(Dispatchers.IO) {
            if (isFavorite) {
                database.deleteSeed(
                    seed = activeSeed.longValue,
                    versionKey = version.key,
                    dimension = dimensionValue.intValue,
                    storageScope = "local",
                )
            } else {
                database.saveSeed(
                    seed = activeSeed.longValue,
                    versionKey = version.key,
                    dimension = dimensionValue.intValue,
                    storageScope = "local",
                    authorDisplayName = submissionDisplayName.value,
                )
            }
        }
    }
    // This also runs after a cloud failure, so the lists are reloaded from the database whatever
    // the outcome.
    refreshSavedItems(storageScope, sharedViewingEnabled, database, favorites, savedCoordinates)
    if (failed) return
    Toast.makeText(
        context,
        saText(if (isFavorite) "Seed removed from saved items" else "Seed saved"),
        Toast.LENGTH_SHORT,
    ).show()
}
