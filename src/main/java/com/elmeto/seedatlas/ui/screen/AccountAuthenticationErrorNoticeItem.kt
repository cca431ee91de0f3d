/*
 * Adds a single lazy list item that shows the given message as an error notice.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.lazy.LazyListScope

internal fun LazyListScope.accountErrorNoticeItem(
    message: String,
) = item {
    // Differs from accountPlainNoticeItem only by passing true.
    WorkspaceNotice(message, true)
}
