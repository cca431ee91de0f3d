/*
 * Draws the synced-markers section heading in English or Chinese, with a count of the dashboard's
 * markers.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.elmeto.seedatlas.data.SeedAtlasDashboard
import com.elmeto.seedatlas.i18n.saFormat
import com.elmeto.seedatlas.i18n.saText

internal class SyncedMarkersTitle(private val dashboard: SeedAtlasDashboard) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // With five markers on the dashboard, the meta line reads "5 recent".
        WorkspaceSectionTitle(
            title = saText("Synced markers", "同步标记"),
            meta = saFormat("{count} recent", "最近 {count} 个", "count" to dashboard.markers.size),
        )
    }
}
