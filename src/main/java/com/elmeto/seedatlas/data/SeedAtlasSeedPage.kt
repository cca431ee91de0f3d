/*
 * Holds one page of community seeds along with the paging counts for the whole result set.
 */
package com.elmeto.seedatlas.data

data class SeedAtlasSeedPage(
    val seeds: List<SeedAtlasCommunitySeed>,
    val page: Int,
    val perPage: Int,
    val total: Int,
    val totalPages: Int,
)
