/*
 * Builds terrain route variants for the selected start and destination. It reads the current seed,
 * dimension, Y height and selected travel modes from Compose state and passes them, with both
 * endpoints, to seedAtlasTerrainRouteVariants.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.elmeto.seedatlas.data.SeedAtlasRoutePoint
import com.elmeto.seedatlas.data.SeedAtlasRouteVariant
import com.elmeto.seedatlas.data.SeedMapVersion
import com.elmeto.seedatlas.data.seedAtlasTerrainRouteVariants

internal suspend fun buildTerrainRouteVariants(
    route: SeedMapRouteSelection,
    version: SeedMapVersion,
    activeSeed: MutableLongState,
    dimensionValue: MutableIntState,
    yHeight: MutableIntState,
    selectedTravelModeIds: MutableState<Set<String>>,
): List<SeedAtlasRouteVariant> {
    return seedAtlasTerrainRouteVariants(
        SeedAtlasRoutePoint(
            route.start.x.toDouble(),
            64.0,
            route.start.z.toDouble(),
        ),
        SeedAtlasRoutePoint(
            route.destination.x.toDouble(),
            64.0,
            route.destination.z.toDouble(),
        ),
        activeSeed.longValue,
        version,
        dimensionValue.intValue,
        yHeight.intValue,
        selectedTravelModeIds.value,
    )
}
