/*
 * A bounded least-recently-used cache of renders keyed by string, synchronized so any thread can
 * use it.
 */
package com.elmeto.seedatlas.ui.screen

import java.util.LinkedHashMap

internal class SeedMapRenderCache(private val limit: Int) {
    /**
     * Access order is true, so each get moves the entry to the end, and keys.first() is always the
     * least recently used.
     */
    private val entries = LinkedHashMap<String, SeedMapRender>(limit, 0.75f, true)

    @Synchronized
    fun get(key: String): SeedMapRender? = entries[key]

    @Synchronized
    fun put(key: String, render: SeedMapRender) {
        entries[key] = render
        // Removes the oldest entries until the size is back within the limit. With a limit of 0,
        // every put is removed at once.
        while (entries.size > limit) {
            entries.remove(entries.keys.first())
        }
    }

    @Synchronized
    fun clear() {
        entries.clear()
    }
}
