/*
 * Finds where each requested structure type is placed near a sensing center and turns the results
 * into labeled candidates. For each structure, results come from the cache when present; otherwise
 * SeedMapNative.structures is queried for a square box around the center and the result is cached.
 * The candidate lists are concatenated in the order of the input structures.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import com.elmeto.seedatlas.data.MINECRAFT_STRUCTURE_SENSING_QUERY_RADIUS
import com.elmeto.seedatlas.data.SeedAtlasMinecraftStructureCandidate
import com.elmeto.seedatlas.data.SeedMapNative
import com.elmeto.seedatlas.data.SeedMapStructure
import com.elmeto.seedatlas.data.SeedMapVersion

internal suspend fun collectStructureCandidates(
    structures: List<SeedMapStructure>,
    version: SeedMapVersion,
    sensingCenterX: Int?,
    sensingCenterZ: Int?,
    cache: SeedMapStructureCache,
    activeSeed: MutableLongState,
    dimensionValue: MutableIntState,
): List<SeedAtlasMinecraftStructureCandidate> {
    // The key joins version key, seed, dimension, structure value and center with colons. Moving
    // the center or switching seed therefore causes a fresh native query. On a cache miss both
    // center coordinates must be non-null, because they are dereferenced with !!.
    return structures.flatMap { structure ->
        val cacheKey = listOf(
            "minecraft-sensing",
            version.key,
            activeSeed.longValue,
            dimensionValue.intValue,
            structure.value,
            sensingCenterX,
            sensingCenterZ,
        ).joinToString(":")
        // Structures are searched in a 768-block box around the sensing center.
        val placements = cache.get(cacheKey) ?: SeedMapNative.structures(
            version.nativeValue,
            activeSeed.longValue,
            intArrayOf(structure.value),
            sensingCenterX!! - MINECRAFT_STRUCTURE_SENSING_QUERY_RADIUS,
            sensingCenterZ!! - MINECRAFT_STRUCTURE_SENSING_QUERY_RADIUS,
            sensingCenterX + MINECRAFT_STRUCTURE_SENSING_QUERY_RADIUS,
            sensingCenterZ + MINECRAFT_STRUCTURE_SENSING_QUERY_RADIUS,
        ).also { cache.put(cacheKey, it) }
        // Each candidate keeps the placement's own type and x/z coordinates. It takes both its
        // Chinese and English labels from the requested structure.
        placements.map { placement ->
            SeedAtlasMinecraftStructureCandidate(
                placement.type,
                placement.x,
                placement.z,
                structure.simplifiedChineseLabel,
                structure.englishLabel,
            )
        }
    }
}
