/*
 * Keeps a raw message and passes it through saText only when composed, so the text follows the
 * current language.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.elmeto.seedatlas.i18n.saText

/**
 * Same as LocalizedNoticeItem, but the notice is never styled as an error.
 */
internal class LocalizedInfoNoticeItem(
    private val message: String,
) {
    @Composable
    fun LazyItemScope.Content() {
        WorkspaceNotice(message = saText(message), isError = false)
    }
}
