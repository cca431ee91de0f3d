/*
 * Stores the active seed for this version and dimension as a "cloud" entry, along with the synced
 * favorite's client id, author name, ownership flag and sharing flag.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import com.elmeto.seedatlas.data.SeedAtlasDatabase
import com.elmeto.seedatlas.data.SeedAtlasSyncedFavorite
import com.elmeto.seedatlas.data.SeedMapVersion

internal fun saveCloudSeed(
    database: SeedAtlasDatabase,
    version: SeedMapVersion,
    favorite: SeedAtlasSyncedFavorite,
    activeSeed: MutableLongState,
    dimensionValue: MutableIntState,
): Boolean {
    // Passes through the Boolean from saveSeed unchanged; what true means is decided inside the
    // database.
    return database.saveSeed(
        activeSeed.longValue,
        version.key,
        dimensionValue.intValue,
        "cloud",
        favorite.clientId,
        favorite.authorDisplayName,
        favorite.ownedByCurrentUser,
        favorite.shared,
    )
}
