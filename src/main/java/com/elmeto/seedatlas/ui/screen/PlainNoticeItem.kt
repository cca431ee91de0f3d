/*
 * Renders a lazy list item with an error-styled workspace notice showing its message as given,
 * without saText.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class PlainNoticeItem(
    private val message: String,
) {
    @Composable
    fun LazyItemScope.Content() {
        WorkspaceNotice(message = message, isError = true)
    }
}
