/*
 * Returns the cached tile for a world key and coordinate, or generates one and caches it before
 * returning.
 */
package com.elmeto.seedatlas.ui.screen

import com.elmeto.seedatlas.data.SeedMapVersion

internal suspend fun loadTile(
    tileWorldKey: SeedMapTileWorldKey,
    coordinate: SeedMapTileCoordinate,
    tileCache: SeedMapTileCache,
    version: SeedMapVersion
): SeedMapTile {
    val key = SeedMapTileKey(tileWorldKey, coordinate)
    return tileCache.get(key)
        ?: generateSeedMapTile(key, version).also { tileCache.put(key, it) }
}
