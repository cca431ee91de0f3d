/*
 * Shows the given message, unlocalized, as an error-styled workspace notice in a lazy list item.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class CommunitySeedLibraryNotice(
    private val message: String
) {
    @Composable
    operator fun LazyItemScope.invoke() =
        WorkspaceNotice(message = message, isError = true)
}
