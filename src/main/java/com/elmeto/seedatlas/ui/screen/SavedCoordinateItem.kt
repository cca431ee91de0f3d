/*
 * Adds saved coordinates to a lazy list as rows. savedCoordinateItems registers one item per
 * coordinate. SavedCoordinateItem turns each one into a row for SavedAtlasRow, with the X and Z
 * values as the title, a dot-separated subtitle, and open and delete callbacks.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable

import com.elmeto.seedatlas.data.SEED_MAP_DIMENSIONS
import com.elmeto.seedatlas.data.SEED_MAP_VERSIONS
import com.elmeto.seedatlas.data.SavedCoordinate
import com.elmeto.seedatlas.data.biomeName
import com.elmeto.seedatlas.i18n.saText

internal fun LazyListScope.savedCoordinateItems(
    coordinates: List<SavedCoordinate>,
    key: (SavedCoordinate) -> Any,
    onOpenCoordinate: (SavedCoordinate) -> Unit,
    onDeleteCoordinate: (SavedCoordinate) -> Unit
) {
    // The key and content type wrappers read the same list that the item lambda indexes into, so
    // index i names one coordinate at every step.
    items(
        count = coordinates.size,
        key = SavedCoordinateKey(key, coordinates),
        contentType = SavedCoordinateContentType(NullContentType, coordinates)
    ) { index ->
        SavedCoordinateItem(coordinates, index, onOpenCoordinate, onDeleteCoordinate)
    }
}

@Composable
internal fun SavedCoordinateItem(
    items: List<SavedCoordinate>,
    index: Int,
    onOpenCoordinate: (SavedCoordinate) -> Unit,
    onDeleteCoordinate: (SavedCoordinate) -> Unit
) {
    val coordinate = items[index]
    // Author · [biome ·] version · dimension · seed, falling back to the raw values when no match is known.
    val subtitle = buildString {
        append(coordinate.authorDisplayName.ifBlank { saText("Local user", "\u672c\u5730\u7528\u6237") })
        append(" \u00b7 ")
        // Copied to a local so the null check can smart-cast; a null biome drops both that segment
        // and its separator.
        val biomeId = coordinate.biomeId
        if (biomeId != null) {
            append(biomeName(biomeId)).append(" \u00b7 ")
        }
        append(SEED_MAP_VERSIONS.firstOrNull { it.key == coordinate.versionKey }?.displayLabel ?: coordinate.versionKey)
        append(" \u00b7 ")
        append(SEED_MAP_DIMENSIONS.firstOrNull { it.value == coordinate.dimension }?.label ?: coordinate.dimension)
        append(" \u00b7 ")
        append(coordinate.seed)
    }
    // The callbacks capture the coordinate itself, not the index, so a click reports this row's
    // item.
    SavedAtlasRow(
        "pin.svg",
        "X ${coordinate.x}   Z ${coordinate.z}",
        subtitle,
        { onOpenCoordinate(coordinate) },
        { onDeleteCoordinate(coordinate) }
    )
}
