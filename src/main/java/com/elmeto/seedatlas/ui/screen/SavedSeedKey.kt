package com.elmeto.seedatlas.ui.screen

// Resolves the lazy list key of the saved seed at the given index.
internal class SavedSeedKey(
    private val key: (FavoriteSeed) -> Any,
    private val items: List<FavoriteSeed>
) : (Int) -> Any {
    /**
     * The index refers to the list given here, so it must be the same list the rows are built
     * from.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
