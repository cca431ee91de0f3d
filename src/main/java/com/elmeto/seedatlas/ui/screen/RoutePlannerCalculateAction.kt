package com.elmeto.seedatlas.ui.screen

import androidx.compose.runtime.MutableState
import com.elmeto.seedatlas.data.SeedAtlasRoutePoint
import com.elmeto.seedatlas.data.SeedAtlasRouteVariant
import com.elmeto.seedatlas.data.seedAtlasRouteVariants
import com.elmeto.seedatlas.i18n.saText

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

/**
 * Reads the six coordinate fields as numbers. If any is not a number, [error] gets the message and
 * [variants] keeps what it held; otherwise the error is cleared and [variants] gets the straight
 * route variants between the two points.
 */
internal fun routePlannerCalculate(
    startX: MutableState<String>,
    startY: MutableState<String>,
    startZ: MutableState<String>,
    endX: MutableState<String>,
    endY: MutableState<String>,
    endZ: MutableState<String>,
    error: MutableState<String>,
    variants: MutableState<List<SeedAtlasRouteVariant>>,
) {
    val values = listOf(startX, startY, startZ, endX, endY, endZ).mapNotNull { it.value.trim().toDoubleOrNull() }
    if (values.size < 6) {
        error.value = saText("Enter valid coordinates.")
        return
    }
    error.value = ""
    variants.value = seedAtlasRouteVariants(
        SeedAtlasRoutePoint(values[0], values[1], values[2]),
        SeedAtlasRoutePoint(values[3], values[4], values[5]),
    )
}
