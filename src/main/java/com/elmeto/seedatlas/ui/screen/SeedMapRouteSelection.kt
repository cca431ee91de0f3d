/*
 * Pairs a start coordinate with a destination and builds fallback route variants between them.
 */
package com.elmeto.seedatlas.ui.screen

import com.elmeto.seedatlas.data.SeedAtlasRoutePoint
import com.elmeto.seedatlas.data.SeedAtlasRouteVariant
import com.elmeto.seedatlas.data.seedAtlasRouteVariants

data class SeedMapRouteSelection(
    val start: SelectedCoordinate,
    val destination: SelectedCoordinate,
) {
    fun fallbackVariants(selectedModeIds: Collection<String>): List<SeedAtlasRouteVariant> {
        // Only x and z of each coordinate are used, with a fixed 64.0 as the middle value of both
        // route points. The selected mode ids are passed through unchanged.
        return seedAtlasRouteVariants(
            SeedAtlasRoutePoint(start.x.toDouble(), 64.0, start.z.toDouble()),
            SeedAtlasRoutePoint(destination.x.toDouble(), 64.0, destination.z.toDouble()),
            selectedModeIds,
        )
    }
}
