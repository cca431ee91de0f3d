/*
 * Draws the picker row for items[index] with its label and image. The row is marked selected when
 * the structure equals the current selection, and clicking it passes that structure to onSelect.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.elmeto.seedatlas.data.SeedMapStructure

class StructurePickerItem(
    private val items: List<SeedMapStructure>,
    private val selected: SeedMapStructure?,
    private val onSelect: (SeedMapStructure?) -> Unit,
) : LazyItemContentFactory.ItemContent {
    @Composable
    override fun LazyItemScope.Content(index: Int) {
        val structure = items[index]
        PickerRow(
            title = structure.label,
            selected = structure == selected,
            imageAsset = structure.imageAsset,
            onClick = remember(onSelect, structure) { StructureSelectAction(onSelect, structure) },
        )
    }
}
