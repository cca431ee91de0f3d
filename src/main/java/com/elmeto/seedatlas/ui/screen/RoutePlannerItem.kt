/*
 * Draws the route-planner row of a drawer lazy list when invoked with an item scope.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.elmeto.seedatlas.i18n.saText

internal class RoutePlannerItem(
    private val onOpenNavigation: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        with(scope) {
            DrawerNavigationItem(
                icon = "send.svg",
                title = saText("Route planner"),
                subtitle = saText("Plan directly on the seed map"),
                onClick = onOpenNavigation
            )
        }
    }
}
