/*
 * Deletes one saved coordinate by id on the caller's thread, with no cloud step and no list
 * refresh.
 */
package com.elmeto.seedatlas.ui.screen

import com.elmeto.seedatlas.data.SavedCoordinate
import com.elmeto.seedatlas.data.SeedAtlasDatabase

internal fun deleteSavedCoordinate(database: SeedAtlasDatabase, savedItem: SavedCoordinate) {
    // Only the id is used; other fields of savedItem are ignored.
    database.deleteCoordinate(savedItem.id)
}
