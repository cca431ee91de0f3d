/*
 * Renders the error notice for a failed seed detail load: the raw message goes through
 * localizedApiError and shows as an error, then an 8 dp gap and a full-width retry button.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.elmeto.seedatlas.R

internal class CommunitySeedDetailErrorNotice(
    private val message: String,
    private val refreshKey: MutableIntState
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        WorkspaceNotice(localizedApiError(message), isError = true)
        Spacer(Modifier.height(8.dp))
        // The click lambda is remembered per refreshKey object, so recompositions reuse one
        // instance. Each tap adds one to the caller-owned counter.
        OutlinedButton(
            onClick = remember(refreshKey) { { refreshKey.intValue += 1 } },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(stringResource(R.string.retry_load))
        }
    }
}
