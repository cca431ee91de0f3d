/*
 * Shows membership benefits for the tier held in a shared mutable state.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class MembershipBenefitsItem(
    private val selectedTier: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Reading value here makes the item recompose whenever the tier changes.
        MembershipBenefits(tier = selectedTier.value)
    }
}
