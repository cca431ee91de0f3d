/*
 * Returns structure positions inside a rectangle around a request center, answering repeated
 * requests from a cache keyed on version, seed, dimension, area and selected structure ids.
 * Bedrock edition results come from BedrockStructureCalculator and other editions from native
 * code, and each freshly computed list is stored in the cache.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.elmeto.seedatlas.data.BedrockStructureCalculator
import com.elmeto.seedatlas.data.SeedMapEdition
import com.elmeto.seedatlas.data.SeedMapNative
import com.elmeto.seedatlas.data.SeedMapPoint
import com.elmeto.seedatlas.data.SeedMapVersion

internal suspend fun structurePoints(
    structureRequestCenterX: Int,
    structureRadiusX: Int,
    structureRequestCenterZ: Int,
    structureRadiusZ: Int,
    version: SeedMapVersion,
    structureCache: SeedMapStructureCache,
    activeSeed: MutableLongState,
    dimensionValue: MutableIntState,
    selectedStructures: MutableState<Set<Int>>
): List<SeedMapPoint> {
    // The bounds span twice each radius, so center 100 with radius 50 gives x from 50 to 150.
    val minX = structureRequestCenterX - structureRadiusX
    val minZ = structureRequestCenterZ - structureRadiusZ
    val maxX = structureRequestCenterX + structureRadiusX
    val maxZ = structureRequestCenterZ + structureRadiusZ
    // Sorting the selected ids keeps the key independent of set order, so {3,1} and {1,3} share
    // one cache entry.
    val key = listOf(
        version.key,
        activeSeed.longValue,
        dimensionValue.intValue,
        structureRequestCenterX,
        structureRequestCenterZ,
        structureRadiusX,
        structureRadiusZ,
        selectedStructures.value.sorted().joinToString(",")
    ).joinToString(":")

    // Any non-null value from the cache, including an empty list, is returned without recomputing.
    return structureCache.get(key) ?: when (version.edition) {
        SeedMapEdition.Bedrock -> BedrockStructureCalculator.structures(
            version,
            activeSeed.longValue,
            selectedStructures.value.toIntArray(),
            minX,
            minZ,
            maxX,
            maxZ
        )
        else -> SeedMapNative.structures(
            version.nativeValue,
            activeSeed.longValue,
            selectedStructures.value.toIntArray(),
            minX,
            minZ,
            maxX,
            maxZ
        )
    }.also { structureCache.put(key, it) }
}
