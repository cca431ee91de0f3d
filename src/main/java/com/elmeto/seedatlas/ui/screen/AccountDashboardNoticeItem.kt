/*
 * Shows a dashboard notice string through WorkspaceNotice, always styled as a success message.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.AccountDashboardNoticeItem(notice: String) {
    WorkspaceNotice(
      message = notice,
      isSuccess = true,
    )
}
