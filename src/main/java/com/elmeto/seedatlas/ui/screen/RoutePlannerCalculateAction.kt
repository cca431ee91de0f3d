package com.elmeto.seedatlas.ui.screen

import androidx.compose.runtime.MutableState
import com.elmeto.seedatlas.data.SeedAtlasRouteVariant

// Callable reference that recalculates the route variants from the current coordinate fields.
private class RoutePlannerCalculateAction(
    private val startX: MutableState<String>,
    private val startY: MutableState<String>,
    private val startZ: MutableState<String>,
    private val endX: MutableState<String>,
    private val endY: MutableState<String>,
    private val endZ: MutableState<String>,
    private val error: MutableState<String>,
    private val variants: MutableState<List<SeedAtlasRouteVariant>>,
) : () -> Unit {
    /**
     * It holds the state objects rather than their values, so each call passes along what the
     * fields contain at that moment, not at construction.
     */
    override fun invoke() {
        routePlannerCalculate(startX, startY, startZ, endX, endY, endZ, error, variants)
    }
}
