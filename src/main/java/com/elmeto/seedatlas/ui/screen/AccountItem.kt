/*
 * Draws the account-and-sync row of a drawer lazy list, and invoking it with an item scope emits
 * that row.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.elmeto.seedatlas.i18n.saText

internal class AccountItem(
    private val onOpenOnline: (SeedAtlasOnlineDestination) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        with(scope) {
            DrawerNavigationItem(
                icon = "user.svg",
                title = saText("Account and sync"),
                subtitle = saText("Profile and cross-device markers"),
                onClick = { onOpenOnline(SeedAtlasOnlineDestination.Account) }
            )
        }
    }
}
