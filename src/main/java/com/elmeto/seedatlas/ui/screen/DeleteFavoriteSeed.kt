/*
 * Deletes a favorite seed. The server copy is removed only when cloud storage is on and the
 * current user owns the favorite. The local row for its seed, version, dimension and storage scope
 * is then always deleted.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.runtime.MutableState
import com.elmeto.seedatlas.data.SeedAtlasApiClient
import com.elmeto.seedatlas.data.SeedAtlasDatabase

internal suspend fun deleteFavoriteSeed(
    favorite: FavoriteSeed,
    api: SeedAtlasApiClient,
    database: SeedAtlasDatabase,
    cloudStorageEnabled: MutableState<Boolean>,
    storageScope: MutableState<String>,
) {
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
