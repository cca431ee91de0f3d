/*
 * Renders favorite seeds as lazy list rows. The seeds are sorted once, and the keys, content types
 * and row content all index into that sorted copy, so index i names the same seed for each. Each
 * row shows the seed number as its title and a subtitle built from author, version and dimension.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable

import com.elmeto.seedatlas.data.SEED_MAP_DIMENSIONS
import com.elmeto.seedatlas.data.SEED_MAP_VERSIONS
import com.elmeto.seedatlas.i18n.saText

// Saved seed rows, sorted by seed value in descending order.
internal fun LazyListScope.savedSeedItems(
    seeds: List<FavoriteSeed>,
    key: (FavoriteSeed) -> Any,
    onOpenSeed: (FavoriteSeed) -> Unit,
    onDeleteSeed: (FavoriteSeed) -> Unit
) {
    // Re-sorted on each call, so seeds 5, 9, 2 become 9, 5, 2.
    val sortedSeeds = seeds.sortedWith(SeedDescendingComparator())
    items(
        count = sortedSeeds.size,
        key = SavedSeedKey(key, sortedSeeds),
        contentType = SavedSeedContentType(NullContentType, sortedSeeds)
    ) { index ->
        SavedSeedItem(sortedSeeds, index, onOpenSeed, onDeleteSeed)
    }
}

@Composable
internal fun SavedSeedItem(
    items: List<FavoriteSeed>,
    index: Int,
    onOpenSeed: (FavoriteSeed) -> Unit,
    onDeleteSeed: (FavoriteSeed) -> Unit
) {
    val seed = items[index]
    // Author · version · dimension, falling back to the raw values when no match is known.
    val subtitle = buildString {
        append(seed.authorDisplayName.ifBlank { saText("Local user", "\u672c\u5730\u7528\u6237") })
        append(" \u00b7 ")
        append(SEED_MAP_VERSIONS.firstOrNull { it.key == seed.versionKey }?.displayLabel ?: seed.versionKey)
        append(" \u00b7 ")
        append(SEED_MAP_DIMENSIONS.firstOrNull { it.value == seed.dimension }?.label ?: seed.dimension)
    }
    // The title is the seed's own toString; the open and delete lambdas capture the seed itself.
    SavedAtlasRow(
        "world.svg",
        seed.seed.toString(),
        subtitle,
        { onOpenSeed(seed) },
        { onDeleteSeed(seed) }
    )
}
