/*
 * Removes a favorite owned by the current user from the server and the local database on the IO
 * dispatcher. It then reloads favorites and saved coordinates through refreshSavedItems.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.runtime.MutableState
import com.elmeto.seedatlas.data.SavedCoordinate
import com.elmeto.seedatlas.data.SeedAtlasApiClient
import com.elmeto.seedatlas.data.SeedAtlasDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun removeFavoriteAndRefresh(
    favorite: FavoriteSeed,
    api: SeedAtlasApiClient,
    database: SeedAtlasDatabase,
    cloudStorageEnabled: MutableState<Boolean>,
    storageScope: MutableState<String>,
    sharedViewingEnabled: MutableState<Boolean>,
    favorites: MutableState<Set<FavoriteSeed>>,
    savedCoordinates: MutableState<List<SavedCoordinate>>,
) {
    // Favorites owned by someone else are left in place, and no refresh runs.
    if (!favorite.ownedByCurrentUser) return

    // Delete from the server first (when cloud storage is on), then locally.
    withContext(Dispatchers.IO) {
        if (cloudStorageEnabled.value && favorite.ownedByCurrentUser) {
            api.deleteFavorite(favorite.clientId)
        }
        database.deleteSeed(
            favorite.seed,
            favorite.versionKey,
            favorite.dimension,
            storageScope.value,
        )
    }
    // This runs only after the IO block has returned, so the reload sees the deletion already
    // applied.
    refreshSavedItems(
        storageScope,
        sharedViewingEnabled,
        database,
        favorites,
        savedCoordinates,
    )
}
