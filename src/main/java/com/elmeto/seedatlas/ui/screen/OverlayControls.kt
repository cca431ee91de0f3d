/*
 * Shows two on/off rows in a padded lazy list, one for structure coordinate labels and one for the
 * biome legend. It holds no state: each row shows the value passed in and reports toggles to the
 * caller through its callback.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.elmeto.seedatlas.i18n.saText

/**
 * The Display menu: structure coordinate labels (the same flag as in Settings) and the biome
 * legend.
 */
@Composable
internal fun OverlayControls(
    showStructureCoordinates: Boolean,
    showLegend: Boolean,
    onShowStructureCoordinates: (Boolean) -> Unit,
    onShowLegend: (Boolean) -> Unit,
) {
    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item { MenuSwitchRow(saText("Show structure coordinates"), null, showStructureCoordinates, onShowStructureCoordinates) }
        item { MenuSwitchRow(saText("Show biome legend"), null, showLegend, onShowLegend) }
    }
}
