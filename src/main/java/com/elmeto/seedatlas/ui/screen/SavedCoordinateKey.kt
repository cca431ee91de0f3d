package com.elmeto.seedatlas.ui.screen

import com.elmeto.seedatlas.data.SavedCoordinate

// Resolves the lazy list key of the saved coordinate at the given index.
internal class SavedCoordinateKey(
    private val key: (SavedCoordinate) -> Any,
    private val items: List<SavedCoordinate>
) : (Int) -> Any {
    /**
     * The index must be below items.size. The key function decides row identity.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
