/*
 * Draws the map-settings row of a drawer lazy list when invoked with an item scope.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.elmeto.seedatlas.i18n.saText

internal class SettingsItem(
    private val onOpenSettings: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        with(scope) {
            DrawerNavigationItem(
                icon = "settings.svg",
                title = saText("Map settings"),
                subtitle = saText("World, display and coordinates"),
                onClick = onOpenSettings
            )
        }
    }
}
