package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.elmeto.seedatlas.data.SeedAtlasDashboard

private class SyncedMarkersTitle(private val dashboard: SeedAtlasDashboard) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The count is dashboard.markers.size, so an empty marker list shows zero.
        WorkspaceSectionTitle(
            text = onlineText("Synced markers", "同步标记"),
            countLabel = onlineFormat("{count} recent", "最近 {count} 个", "count" to dashboard.markers.size),
        )
    }
}
