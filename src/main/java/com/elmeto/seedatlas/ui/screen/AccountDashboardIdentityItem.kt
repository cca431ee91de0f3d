/*
 * Renders the account identity card for a dashboard, passing the user together with the marker
 * count taken from the dashboard's stats.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.elmeto.seedatlas.data.SeedAtlasDashboard
import com.elmeto.seedatlas.data.SeedAtlasOnlineUser

@Composable
internal fun LazyItemScope.AccountDashboardIdentityItem(
    user: SeedAtlasOnlineUser,
    dashboard: SeedAtlasDashboard,
) {
  AccountIdentityCard(user = user, markerTotal = dashboard.stats.markers)
}
