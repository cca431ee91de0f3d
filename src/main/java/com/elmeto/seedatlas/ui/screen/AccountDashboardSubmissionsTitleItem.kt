/*
 * Draws the "Recent submissions" section header, whose meta text is the dashboard's submission
 * count, e.g. three submissions give "3 shown".
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.elmeto.seedatlas.data.SeedAtlasDashboard
import com.elmeto.seedatlas.i18n.saFormat
import com.elmeto.seedatlas.i18n.saText

@Composable
internal fun LazyItemScope.AccountDashboardSubmissionsTitleItem(
    dashboard: SeedAtlasDashboard,
) {

  WorkspaceSectionTitle(
    title = saText("Recent submissions", "最近投稿"),
    meta = saFormat("{count} shown", "显示 {count} 个", "count" to dashboard.submissions.size),
  )

}
