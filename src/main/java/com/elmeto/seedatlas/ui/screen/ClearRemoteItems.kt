package com.elmeto.seedatlas.ui.screen

import com.elmeto.seedatlas.data.SeedAtlasDatabase

// Drops locally cached cloud and shared coordinates and seeds
internal fun clearRemoteItems(database: SeedAtlasDatabase) {
    // Rows in the "local" scope are never touched here.
    database.clearCoordinates("cloud")
    database.clearSeeds("cloud")
    database.clearCoordinates("shared")
    database.clearSeeds("shared")
}
