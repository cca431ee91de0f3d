package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elmeto.seedatlas.data.SEED_MAP_DIMENSIONS
import com.elmeto.seedatlas.data.SEED_MAP_HEIGHTS
import com.elmeto.seedatlas.data.SeedMapDimension
import com.elmeto.seedatlas.data.SeedMapVersion
import com.elmeto.seedatlas.i18n.saFormat
import com.elmeto.seedatlas.i18n.saText

/**
 * The Settings menu: the world (version, dimension, view height), the map style and the grid and
 * coordinate labels. Version and height open the screen's pickers; every switch reports its new
 * value.
 */
@Composable
internal fun SettingsControls(
    version: SeedMapVersion,
    dimension: SeedMapDimension,
    yHeight: Int,
    terrainEstimate: Boolean,
    showContours: Boolean,
    altitudeBiomes: Boolean,
    showGrid: Boolean,
    binaryCoordinates: Boolean,
    chunkCoordinates: Boolean,
    showStructureCoordinates: Boolean,
    onChooseVersion: () -> Unit,
    onChooseDimension: (SeedMapDimension) -> Unit,
    onChooseHeight: () -> Unit,
    onTerrainEstimate: (Boolean) -> Unit,
    onShowContours: (Boolean) -> Unit,
    onAltitudeBiomes: (Boolean) -> Unit,
    onShowGrid: (Boolean) -> Unit,
    onBinaryCoordinates: (Boolean) -> Unit,
    onChunkCoordinates: (Boolean) -> Unit,
    onShowStructureCoordinates: (Boolean) -> Unit,
) {
    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        menuSectionLabel(saText("WORLD"))
        item { MenuValueRow(saText("Game version"), version.displayLabel, onChooseVersion) }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                SEED_MAP_DIMENSIONS.forEach { option ->
                    FilterChip(
                        selected = option.value == dimension.value,
                        onClick = { onChooseDimension(option) },
                        label = { Text(option.label, fontSize = 12.sp) },
                        leadingIcon = { SeedMapAssetImage(option.imageAsset, null, Modifier.size(16.dp)) },
                    )
                }
            }
        }
        item {
            val height = SEED_MAP_HEIGHTS.firstOrNull { it.value == yHeight }?.label ?: "Y=$yHeight"
            MenuValueRow(saText("View height"), height, onChooseHeight)
        }
        menuSectionLabel(saText("MAP STYLE"))
        item { MenuSwitchRow(saText("Terrain relief"), saText("Slope lighting · elevation detail"), terrainEstimate, onTerrainEstimate) }
        item { MenuSwitchRow(saText("Contour lines"), saText("12-block intervals · 48-block index lines"), showContours, onShowContours) }
        item {
            MenuSwitchRow(
                saFormat("Biomes at Y={height}", "Y={height} 的群系", "height" to yHeight),
                null,
                altitudeBiomes,
                onAltitudeBiomes,
            )
        }
        menuSectionLabel(saText("GRID & COORDINATES"))
        item { MenuSwitchRow(saText("Show grid"), null, showGrid, onShowGrid) }
        item { MenuSwitchRow(saText("Binary coordinates"), null, binaryCoordinates, onBinaryCoordinates) }
        item { MenuSwitchRow(saText("Chunk coordinates"), null, chunkCoordinates, onChunkCoordinates) }
        item {
            MenuSwitchRow(
                saText("Structure coordinates"),
                saText("Label selected structure layers"),
                showStructureCoordinates,
                onShowStructureCoordinates,
            )
        }
    }
}

internal fun LazyListScope.menuSectionLabel(text: String) {
    item {
        Text(
            text,
            modifier = Modifier.padding(top = 6.dp),
            color = DrawerMuted,
            fontSize = 10.sp,
            fontWeight = FontWeight.Black,
        )
    }
}

/**
 * A labelled value that opens a picker when tapped.
 */
@Composable
internal fun MenuValueRow(title: String, value: String, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), fontSize = 13.sp)
            Text(value, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
internal fun MenuSwitchRow(title: String, subtitle: String?, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            if (subtitle != null) Text(subtitle, color = DrawerMuted, fontSize = 10.sp)
        }
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
