/*
 * Renders a full-width outlined buy button as a lazy list item; a click runs a GatewayAction built
 * from the billing gateway.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.elmeto.seedatlas.R
import com.elmeto.seedatlas.billing.GooglePlayBillingGateway
import com.elmeto.seedatlas.billing.GooglePlayBillingState

internal class PurchaseButtonItem(
    private val billing: GooglePlayBillingGateway,
    private val state: State<GooglePlayBillingState>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Remembered per gateway, so recompositions reuse one click handler; a different gateway
        // instance gets a new one.
        val onClick = remember(billing) { GatewayAction(billing) }
        // Reading state.value here recomposes the button, disabling it while billing reports
        // loading.
        val enabled = !state.value.loading
        OutlinedButton(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled
        ) {
            Text(text = stringResource(R.string.settings_remote_buy))
        }
    }
}
