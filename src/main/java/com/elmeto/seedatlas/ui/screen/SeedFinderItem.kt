/*
 * Draws the seed-finder row of a drawer lazy list when invoked with an item scope.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.elmeto.seedatlas.i18n.saText

internal class SeedFinderItem(
    private val onOpenSeedFinder: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        with(scope) {
            DrawerNavigationItem(
                icon = "search.svg",
                title = saText("Seed finder"),
                subtitle = saText("Search Java worlds"),
                onClick = onOpenSeedFinder
            )
        }
    }
}
