/*
 * Emits the drawer's language selector in a lazy list item, passing the current preference down
 * and user picks back through the callback.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.elmeto.seedatlas.i18n.SeedAtlasLanguagePreference

internal class LanguageItem(
    private val selectedLanguagePreference: SeedAtlasLanguagePreference,
    private val onLanguageChange: (SeedAtlasLanguagePreference) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // with makes the item scope the receiver for the selector call.
        with(scope) {
            DrawerLanguageSelector(
                selectedPreference = selectedLanguagePreference,
                onLanguageChange = onLanguageChange
            )
        }
    }
}
