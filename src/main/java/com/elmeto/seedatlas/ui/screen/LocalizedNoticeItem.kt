/*
 * Renders a lazy list item that shows one error-styled workspace notice, with the message passed
 * through saText before display.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.elmeto.seedatlas.i18n.saText

internal class LocalizedNoticeItem(
    private val message: String,
) {
    @Composable
    fun LazyItemScope.Content() {
        WorkspaceNotice(message = saText(message), isError = true)
    }
}
