/*
 * Renders two buttons, Plus and Pro, that choose the membership tier by writing "plus" or "pro"
 * into a shared mutable state; a button shows as selected when the state holds its key.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class TierSelectorItem(
    private val selectedTier: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Any stored value other than these two keys leaves both buttons unselected.
            MembershipTierButton(
                label = "Plus",
                selected = selectedTier.value == "plus",
                modifier = Modifier.weight(1f),
                onClick = remember(selectedTier) { { selectedTier.value = "plus" } },
            )
            MembershipTierButton(
                label = "Pro",
                selected = selectedTier.value == "pro",
                modifier = Modifier.weight(1f),
                onClick = remember(selectedTier) { { selectedTier.value = "pro" } },
            )
        }
    }
}
