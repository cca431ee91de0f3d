/*
 * Replaces both list states wholesale with fresh database reads. markerFailureMessage calls it
 * right after switching to the local scope. The extension form only moves the database into the
 * receiver position.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.runtime.MutableState
import com.elmeto.seedatlas.data.SavedCoordinate
import com.elmeto.seedatlas.data.SeedAtlasDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reloads the saved seeds and coordinates of storageScope, plus the "shared" scope when shared
 * viewing is on. The database is read on the IO dispatcher; the states are set on the caller's.
 */
internal suspend fun refreshSavedItems(
    storageScope: MutableState<String>,
    sharedViewingEnabled: MutableState<Boolean>,
    database: SeedAtlasDatabase,
    favorites: MutableState<Set<FavoriteSeed>>,
    savedCoordinates: MutableState<List<SavedCoordinate>>,
) {
    // With storageScope "local" and shared viewing on, scopes is ["local", "shared"]; with shared
    // viewing off, it is just ["local"].
    val scopes = listOfNotNull(storageScope.value, "shared".takeIf { sharedViewingEnabled.value })
    val (seeds, coordinates) = withContext(Dispatchers.IO) {
        // Results are flattened in scope order, so the storage scope's rows come before the shared
        // scope's rows.
        scopes.flatMap(database::savedSeeds) to scopes.flatMap(database::savedCoordinates)
    }
    favorites.value = seeds.map {
        FavoriteSeed(it.seed, versionKey = it.versionKey, it.dimension, it.clientId, it.authorDisplayName, it.ownedByCurrentUser, it.shared)
    }.toSet()
    savedCoordinates.value = coordinates
}

internal suspend fun SeedAtlasDatabase.refreshSavedItems(
    storageScope: MutableState<String>,
    sharedViewingEnabled: MutableState<Boolean>,
    favorites: MutableState<Set<FavoriteSeed>>,
    savedCoordinates: MutableState<List<SavedCoordinate>>,
) = refreshSavedItems(storageScope, sharedViewingEnabled, this, favorites, savedCoordinates)
