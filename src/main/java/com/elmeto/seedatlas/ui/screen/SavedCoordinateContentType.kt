package com.elmeto.seedatlas.ui.screen

import com.elmeto.seedatlas.data.SavedCoordinate

// Resolves the lazy list content type of the saved coordinate at the given index.
internal class SavedCoordinateContentType(
    private val contentType: (SavedCoordinate) -> Any?,
    private val items: List<SavedCoordinate>
) : (Int) -> Any? {
    /**
     * The index must be below items.size. All rows currently get a null type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
