/*
 * Bundles stats with submission, marker and favorite lists; favorites default to empty.
 */
package com.elmeto.seedatlas.data

data class SeedAtlasDashboard(
    val stats: SeedAtlasDashboardStats,
    val submissions: List<SeedAtlasCommunitySeed>,
    val markers: List<SeedAtlasSyncedMarker>,
    val favorites: List<SeedAtlasSyncedFavorite> = emptyList(),
)
