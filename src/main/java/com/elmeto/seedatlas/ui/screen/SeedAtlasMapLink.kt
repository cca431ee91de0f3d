package com.elmeto.seedatlas.ui.screen

import com.elmeto.seedatlas.data.SeedAtlasCommunitySeed
import com.elmeto.seedatlas.data.SeedAtlasSyncedMarker

data class SeedAtlasMapLink(
	val seed: Long,
	val edition: String,
	val version: String,
	val x: Int,
	val z: Int,
	val dimension: Int = 0,
)

/** The marker's world and position, or null when its seed is not a number. */
internal fun SeedAtlasSyncedMarker.toMapLink(): SeedAtlasMapLink? =
	seed.toLongOrNull()?.let { SeedAtlasMapLink(it, edition, version, x, z, dimension) }

/** The community seed's world and position (overworld), or null when its seed is not a number. */
internal fun SeedAtlasCommunitySeed.toMapLink(): SeedAtlasMapLink? =
	seed.toLongOrNull()?.let { SeedAtlasMapLink(it, edition, version, x, z) }
