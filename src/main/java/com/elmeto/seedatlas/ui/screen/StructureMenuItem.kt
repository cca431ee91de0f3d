/*
 * Draws one row of a structure checklist in a lazy list. Content takes the structure at the given
 * index and shows its image, its label and, for Bedrock only, an estimate note. A checkbox shows
 * whether the structure's value is in the selected set. Clicking the row and changing the checkbox
 * both reach onToggle for that structure, through remembered action objects.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elmeto.seedatlas.data.SeedMapEdition
import com.elmeto.seedatlas.data.SeedMapStructure
import com.elmeto.seedatlas.data.SeedMapVersion
import com.elmeto.seedatlas.i18n.saText

class StructureMenuItem(
    private val items: List<SeedMapStructure>,
    private val onToggle: (SeedMapStructure) -> Unit,
    private val selected: Set<Int>,
    private val version: SeedMapVersion,
) : LazyItemContentFactory.ItemContent {
    @Composable
    override fun LazyItemScope.Content(index: Int) {
        val structure = items[index]
        // Keyed on onToggle and structure, so recompositions reuse the same click action until
        // either of them changes.
        val toggle = remember(onToggle, structure) { StructureToggleAction(onToggle, structure) }
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = toggle)
                .padding(vertical = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SeedMapAssetImage(
                structure.imageAsset,
                structure.label,
                Modifier.size(30.dp),
            )
            // Weight 1f gives the text column all leftover width, which keeps the checkbox pinned
            // at the row's end.
            Column(Modifier.weight(1f)) {
                Text(structure.label, fontWeight = FontWeight.SemiBold)
                // Other editions show only the label.
                if (version.edition == SeedMapEdition.Bedrock) {
                    Text(
                        saText("Estimated after biome validation"),
                        color = DrawerMuted,
                        fontSize = 9.sp,
                    )
                }
            }
            // Selection is tested by the structure's Int value, not by the structure object, so
            // selected holds values.
            val checked = structure.value in selected
            val checkChange = remember(onToggle, structure) { StructureCheckChangeHandler(onToggle, structure) }
            Checkbox(checked, checkChange)
        }
    }
}
