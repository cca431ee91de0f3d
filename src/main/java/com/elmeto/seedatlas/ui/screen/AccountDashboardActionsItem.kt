/*
 * Lays out the account dashboard's two action buttons side by side, each taking an equal half of
 * the row through weight 1f. Edit profile only sets the shared profileMode state to true, so
 * whichever code reads that state decides what to show next. Sign out launches
 * accountDashboardLogout in the caller's scope. That call toggles busy around the request and
 * reports back through onRefresh or error.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elmeto.seedatlas.data.SeedAtlasApiClient
import com.elmeto.seedatlas.i18n.saText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.AccountDashboardActionsItem(
  profileMode: MutableState<Boolean>,
  scope: CoroutineScope,
  api: SeedAtlasApiClient,
  onRefresh: () -> Unit,
  busy: MutableState<Boolean>,
  error: MutableState<String?>,
) {
    Row(
      horizontalArrangement = Arrangement.spacedBy(10.dp),
      verticalAlignment = Alignment.Top,
    ) {
      OutlinedButton(
        onClick = remember(profileMode) { { profileMode.value = true } },
        modifier = Modifier.weight(1f),
      ) {
        // contentDescription is null because the label text next to the icon already names the
        // action.
        Icon(
          imageVector = Icons.Rounded.Person,
          contentDescription = null,
          modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(7.dp))
        Text(saText("Edit profile"))
      }
      // The click lambda is remembered on scope, api and onRefresh, so recompositions reuse one
      // instance while those three stay the same. The button reads busy, so it is disabled while a
      // logout is running and a second tap cannot start another one.
      OutlinedButton(
        onClick = remember(scope, api, onRefresh) {
          {
            scope.launch {
              accountDashboardLogout(busy, api, onRefresh, error)
            }
          }
        },
        enabled = !busy.value,
        modifier = Modifier.weight(1f),
      ) {
        Icon(
          imageVector = Icons.AutoMirrored.Rounded.Logout,
          contentDescription = null,
          modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(7.dp))
        Text(saText("Sign out"))
      }
    }
}
