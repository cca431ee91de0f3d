package com.elmeto.seedatlas.ui.screen

// Resolves the lazy list content type of the saved seed at the given index.
internal class SavedSeedContentType(
    private val contentType: (FavoriteSeed) -> Any?,
    private val items: List<FavoriteSeed>
) : (Int) -> Any? {
    /**
     * Throws for an index outside items; count must equal items.size.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
