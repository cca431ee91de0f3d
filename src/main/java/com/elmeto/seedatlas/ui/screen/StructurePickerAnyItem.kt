/*
 * Draws the "Any structure" row, which shows as selected when no structure is chosen. Clicking it
 * sends null to onSelect. The index is ignored.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.elmeto.seedatlas.data.SeedMapStructure
import com.elmeto.seedatlas.i18n.saText

internal class StructurePickerAnyItem(
    private val selected: SeedMapStructure?,
    private val onSelect: (SeedMapStructure?) -> Unit,
) : LazyItemContentFactory.ItemContent {
    @Composable
    override fun LazyItemScope.Content(index: Int) {
        PickerRow(saText("Any structure"), selected == null, onClick = remember(onSelect) { { onSelect(null) } })
    }
}
