/*
 * Takes a favorite together with the API client, the database, and the cloud-storage and scope
 * state, and returns nothing.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.runtime.MutableState
import com.elmeto.seedatlas.data.SeedAtlasApiClient
import com.elmeto.seedatlas.data.SeedAtlasDatabase

internal fun syncFavoriteToCloud(
    favorite: FavoriteSeed,
    api: SeedAtlasApiClient,
    database: SeedAtlasDatabase,
    cloudStorageEnabled: MutableState<Boolean>,
    storageScope: MutableState<String>
) {
}
