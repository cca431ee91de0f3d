/*
 * Replaces every seed stored under a remote scope with the synced favorites. Each favorite is
 * mapped to a known version key, and unparsable seeds are skipped.
 */
package com.elmeto.seedatlas.ui.screen

import com.elmeto.seedatlas.data.SEED_MAP_VERSIONS
import com.elmeto.seedatlas.data.SeedAtlasDatabase
import com.elmeto.seedatlas.data.SeedAtlasSyncedFavorite

internal fun saveRemoteFavoriteSeeds(
    database: SeedAtlasDatabase,
    remoteScope: String,
    remoteFavorites: List<SeedAtlasSyncedFavorite>,
) {
    // Clearing first means an empty list leaves the scope with no seeds.
    database.clearSeeds(remoteScope)
    remoteFavorites.forEach { favorite ->
        val versionKey = SEED_MAP_VERSIONS.firstOrNull {
            it.edition.queryValue == favorite.edition && it.label == favorite.version
        }?.key ?: favorite.version
        // Seed text such as "abc", or a number beyond Long range, yields null, and that favorite
        // is dropped.
        favorite.seed.toLongOrNull()?.let { seed ->
            database.saveSeed(
                seed = seed,
                versionKey = versionKey,
                dimension = favorite.dimension,
                storageScope = remoteScope,
                clientId = favorite.clientId,
                authorDisplayName = favorite.authorDisplayName,
                ownedByCurrentUser = favorite.ownedByCurrentUser,
                shared = favorite.shared,
            )
        }
    }
}
