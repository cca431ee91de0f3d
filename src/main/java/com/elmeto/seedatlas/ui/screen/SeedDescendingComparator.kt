package com.elmeto.seedatlas.ui.screen

import kotlin.comparisons.compareValues

/**
 * Each argument is cast to FavoriteSeed, so comparing any other type throws ClassCastException.
 */
class SeedDescendingComparator<T> : Comparator<T> {
    /**
     * The arguments are swapped so the larger seed sorts first. Equal seeds compare as 0.
     */
    override fun compare(first: T, second: T): Int = compareValues((second as FavoriteSeed).seed, (first as FavoriteSeed).seed)
}
