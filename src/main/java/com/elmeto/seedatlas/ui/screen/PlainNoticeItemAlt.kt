package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Same as PlainNoticeItem: verbatim message, always shown as an error.
 */
internal class PlainNoticeItemAlt(
    private val message: String,
) {
    @Composable
    fun LazyItemScope.Content() {
        WorkspaceNotice(message = message, isError = true)
    }
}
