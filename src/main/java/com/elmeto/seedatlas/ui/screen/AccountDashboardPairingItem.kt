/*
 * Connects the Minecraft pairing card to the dashboard's shared state by giving it the current
 * code and the busy and copied flags. Refresh launches issueMinecraftPairingCode in the caller's
 * scope and hands it the busy, error, code and copied states to update. Copy puts the command on
 * the system clipboard, sets copied to true and launches resetPairingCopiedAfterDelay with that
 * same state.
 */
package com.elmeto.seedatlas.ui.screen

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.elmeto.seedatlas.data.SeedAtlasApiClient
import com.elmeto.seedatlas.data.SeedAtlasMinecraftPairingCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.AccountDashboardPairingItem(
    scope: CoroutineScope,
    api: SeedAtlasApiClient,
    context: Context,
    minecraftPairing: MutableState<SeedAtlasMinecraftPairingCode?>,
    busy: MutableState<Boolean>,
    pairingCopied: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    MinecraftPairingCard(
      code = minecraftPairing.value,
      busy = busy.value,
      copied = pairingCopied.value,
      onRefresh = remember(scope, api) {
        {
          scope.launch {
            issueMinecraftPairingCode(
              busy = busy,
              error = error,
              api = api,
              minecraftPairing = minecraftPairing,
              pairingCopied = pairingCopied,
            )
          }
        }
      },
      onCopy = remember(context, scope) {
        { command: String ->
          val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
          // "SeedAtlas" is only the clip's label; the copied text is the command string the card
          // passes in.
          clipboard.setPrimaryClip(ClipData.newPlainText("SeedAtlas", command))
          pairingCopied.value = true
          scope.launch {
            resetPairingCopiedAfterDelay(pairingCopied = pairingCopied)
          }
        }
      },
    )
}
