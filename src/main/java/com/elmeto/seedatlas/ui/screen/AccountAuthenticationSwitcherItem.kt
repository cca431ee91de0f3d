/*
 * Adds one list item holding the authentication mode switcher, whose callback writes the chosen
 * mode into registerMode.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal fun LazyListScope.accountAuthenticationSwitcherItem(
    registerMode: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    item {
        AuthenticationModeSwitcher(
            registerMode.value,
            remember(registerMode) {
                { mode: Boolean ->
                    registerMode.value = mode
                    // Switching modes clears any previous error.
                    error.value = null
                }
            },
        )
    }
}
