/*
 * Draws the saved-atlas row of a drawer lazy list when invoked with an item scope.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.elmeto.seedatlas.i18n.saText

internal class SavedAtlasItem(
    private val onOpenSaved: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        with(scope) {
            DrawerNavigationItem(
                icon = "bookmark.svg",
                title = saText("Saved Atlas"),
                subtitle = saText("Seeds and coordinates on this device"),
                onClick = onOpenSaved
            )
        }
    }
}
