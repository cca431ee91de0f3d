/*
 * Shows a message as a success-styled workspace notice inside a lazy list item.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.RoutePlannerNoticeItem(message: String) {
    WorkspaceNotice(message = message, isSuccess = true)
}
