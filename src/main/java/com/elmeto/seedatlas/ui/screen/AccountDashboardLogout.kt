/*
 * Signs out through the API and sets busy while the call runs. On success it calls onRefresh, and
 * on failure it stores the exception message in error.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.runtime.MutableState
import com.elmeto.seedatlas.data.SeedAtlasApiClient

internal suspend fun accountDashboardLogout(
  busy: MutableState<Boolean>,
  api: SeedAtlasApiClient,
  onRefresh: () -> Unit,
  error: MutableState<String?>,
) {
  busy.value = true
  runCatching { api.logout() }
    .onSuccess { onRefresh() }
    .onFailure { error.value = it.message }
  busy.value = false
}
