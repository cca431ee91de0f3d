/*
 * Draws the seed-library row of a drawer lazy list, and a tap opens the CommunitySeeds online
 * destination through the stored callback.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.elmeto.seedatlas.i18n.saText

internal class SeedLibraryItem(
    private val onOpenOnline: (SeedAtlasOnlineDestination) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        with(scope) {
            DrawerNavigationItem(
                icon = "world.svg",
                title = saText("Seed library", "种子库"),
                subtitle = saText(
                    "Browse seeds synced with the website",
                    "浏览与网页端同步的种子"
                ),
                onClick = { onOpenOnline(SeedAtlasOnlineDestination.CommunitySeeds) }
            )
        }
    }
}
