package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.lazy.LazyListScope

internal fun LazyListScope.accountPlainNoticeItem(
    message: String,
) = item {
    // Differs from accountErrorNoticeItem only by passing false.
    WorkspaceNotice(message, false)
}
