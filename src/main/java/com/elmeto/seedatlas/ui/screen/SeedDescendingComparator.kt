package com.elmeto.seedatlas.ui.screen

import kotlin.comparisons.compareValues

/**
 * Orders saved seeds by their seed value, largest first.
 */
internal class SeedDescendingComparator : Comparator<FavoriteSeed> {
    /**
     * The arguments are swapped so the larger seed sorts first. Equal seeds compare as 0.
     */
    override fun compare(first: FavoriteSeed, second: FavoriteSeed): Int = compareValues(second.seed, first.seed)
}
