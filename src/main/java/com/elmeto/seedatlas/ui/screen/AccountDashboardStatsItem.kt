/*
 * Renders the dashboard statistics by passing the given SeedAtlasDashboard straight to
 * DashboardStats.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.elmeto.seedatlas.data.SeedAtlasDashboard

@Composable
internal fun LazyItemScope.AccountDashboardStatsItem(dashboard: SeedAtlasDashboard) {
    DashboardStats(dashboard = dashboard)
}
