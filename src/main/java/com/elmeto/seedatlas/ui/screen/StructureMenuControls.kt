package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import com.elmeto.seedatlas.i18n.saFormat
import com.elmeto.seedatlas.i18n.saText

/**
 * The Structures menu: one checkable row per structure the version and dimension offer, selected
 * by structure value, with select all and clear. Bedrock positions carry an estimate notice.
 */
@Composable
internal fun StructureMenuControls(
    version: SeedMapVersion,
    structures: List<SeedMapStructure>,
    selectedKeys: Set<Int>,
    onToggle: (Int) -> Unit,
    onSelectAll: () -> Unit,
    onClear: () -> Unit,
) {
    val row = remember(structures, selectedKeys, version, onToggle) {
        LazyItemContentFactory.create(StructureMenuItem(structures, { onToggle(it.value) }, selectedKeys, version))
    }
    LazyColumn(contentPadding = PaddingValues(16.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    saFormat("{count} selected", "已选 {count} 项", "count" to selectedKeys.count { key -> structures.any { it.value == key } }),
                    Modifier.weight(1f),
                    fontWeight = FontWeight.Bold,
                )
                TextButton(onClick = onSelectAll) { Text(saText("Select all")) }
                TextButton(onClick = onClear) { Text(saText("Clear")) }
            }
        }
        if (version.edition == SeedMapEdition.Bedrock) {
            item {
                Text(
                    saText("Bedrock structures are estimates and may vary in-game."),
                    color = DrawerMuted,
                    fontSize = 11.sp,
                )
            }
        }
        items(
            count = structures.size,
            key = StructurePickerKey({ it.value }, structures),
            contentType = StructurePickerContentType({ null }, structures),
            itemContent = row,
        )
    }
}
