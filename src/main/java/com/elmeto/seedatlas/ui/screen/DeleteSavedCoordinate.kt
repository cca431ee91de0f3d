/*
 * Deletes a saved coordinate from the database, identified solely by the marker's id.
 */
package com.elmeto.seedatlas.ui.screen

import com.elmeto.seedatlas.data.SavedCoordinate
import com.elmeto.seedatlas.data.SeedAtlasDatabase

internal fun SeedAtlasDatabase.deleteSavedCoordinate(marker: SavedCoordinate) {
    deleteCoordinate(marker.id)
}
