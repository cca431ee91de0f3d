/*
 * Pushes a favorite the current user owns to the cloud on the IO dispatcher, then reloads the
 * saved lists. Favorites owned by others are skipped, with no refresh.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.runtime.MutableState
import com.elmeto.seedatlas.data.SavedCoordinate
import com.elmeto.seedatlas.data.SeedAtlasApiClient
import com.elmeto.seedatlas.data.SeedAtlasDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun syncFavoriteCloudAndRefresh(
    favorite: FavoriteSeed,
    api: SeedAtlasApiClient,
    database: SeedAtlasDatabase,
    cloudStorageEnabled: MutableState<Boolean>,
    storageScope: MutableState<String>,
    sharedViewingEnabled: MutableState<Boolean>,
    favorites: MutableState<Set<FavoriteSeed>>,
    savedCoordinates: MutableState<List<SavedCoordinate>>
) {
    if (!favorite.ownedByCurrentUser) return
    withContext(Dispatchers.IO) {
        syncFavoriteToCloud(favorite, api, database, cloudStorageEnabled, storageScope)
    }
    // This runs after the sync returns, so the reload sees its changes. An exception from the sync
    // skips the reload and reaches the caller.
    refreshSavedItems(storageScope, sharedViewingEnabled, database, favorites, savedCoordinates)
}
