/*
 * Copies each legacy favorite seed into the database under the "local" scope, then drops the old
 * preference entry.
 */
package com.elmeto.seedatlas.ui.screen

import android.content.SharedPreferences
import com.elmeto.seedatlas.data.SeedAtlasDatabase

internal fun migrateLegacyFavorites(
    legacyFavorites: Set<FavoriteSeed>,
    preferences: SharedPreferences,
    database: SeedAtlasDatabase,
) {
    legacyFavorites.forEach { favorite ->
        database.saveSeed(favorite.seed, favorite.versionKey, favorite.dimension, "local")
    }
    // Removal is skipped for an empty set, which avoids a needless preference write.
    if (legacyFavorites.isNotEmpty()) preferences.edit().remove("saved_seeds").apply()
}
