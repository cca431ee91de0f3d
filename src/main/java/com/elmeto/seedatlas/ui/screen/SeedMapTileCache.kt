/*
 * Holds at most limit tiles and evicts the least recently used one first; every method locks on
 * the instance, so threads calling it in parallel see one consistent map.
 */
package com.elmeto.seedatlas.ui.screen

internal class SeedMapTileCache(private val limit: Int) {
    /**
     * With access order on, each get or put moves its key to the end, so first() is always the
     * least recently used entry.
     */
    private val entries = LinkedHashMap<SeedMapTileKey, SeedMapTile>(limit, 0.75f, true)

    init {
        require(limit > 0)
    }

    @Synchronized
    fun get(key: SeedMapTileKey): SeedMapTile? = entries[key]

    @Synchronized
    fun put(key: SeedMapTileKey, tile: SeedMapTile) {
        entries[key] = tile
        while (entries.size > limit) {
            val eldest = entries.entries.first()
            entries.remove(eldest.key)
        }
    }

    @Synchronized
    fun clear() {
        entries.clear()
    }

    @Synchronized
    fun size(): Int = entries.size
}
