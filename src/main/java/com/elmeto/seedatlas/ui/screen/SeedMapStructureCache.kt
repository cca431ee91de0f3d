/*
 * A bounded least-recently-used cache of structure point lists keyed by string, synchronized for
 * use from any thread.
 */
package com.elmeto.seedatlas.ui.screen

import com.elmeto.seedatlas.data.SeedMapPoint
import java.util.LinkedHashMap

internal class SeedMapStructureCache(private val limit: Int) {
    /**
     * Access order is true, so each get moves the entry to the end, and keys.first() is the least
     * recently used.
     */
    private val entries = LinkedHashMap<String, List<SeedMapPoint>>(limit, 0.75f, true)

    @Synchronized
    fun get(key: String): List<SeedMapPoint>? = entries[key]

    @Synchronized
    fun put(key: String, points: List<SeedMapPoint>) {
        entries[key] = points
        // Removes the oldest entries until the size fits the limit. There is no clear method, so
        // entries leave only through this eviction.
        while (entries.size > limit) {
            entries.remove(entries.keys.first())
        }
    }
}
