/*
 * Lets the user name a picked map point and pick a marker style before saving it. The label and
 * style live in saveable state inside the sheet, and nothing leaves it until Save hands the
 * trimmed label and the chosen style id to onSave. Dismissing drops the edits without calling
 * onSave. The style chips come from MAP_MARKER_STYLES, and each is drawn by MapGlyph in its own
 * color.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elmeto.seedatlas.data.biomeName
import com.elmeto.seedatlas.i18n.saText
import com.elmeto.seedatlas.ui.SvgIcon

/**
 * Save and dismissal are reported separately: the Save button calls only onSave, never onDismiss.
 * Removing the sheet after a save is therefore left to the caller, which must stop composing it.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun MapMarkerEditorSheet(
    point: SelectedCoordinate,
    onSave: (String, String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Default label is the biome name at the point, if the biome is known.
    var label by rememberSaveable(point.x, point.z) {
        // Keyed on x and z, so picking another point resets the label, while rotation keeps edits.
        // A negative biomeId counts as unknown.
        mutableStateOf(point.biomeId.takeIf { it >= 0 }?.let(::biomeName) ?: saText("Saved place"))
    }
    // Not keyed on the point, so the chosen style carries over when the point changes. If no style
    // has this id, no chip shows selected, yet "explore" is still saved.
    var styleId by rememberSaveable { mutableStateOf("explore") }
    // Chips appear in the order of this list, and a chip's id is exactly the string handed to
    // onSave.
    val styles = MAP_MARKER_STYLES
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = Color(0xFFF8FAFD),
    ) {
        // Modifiers after verticalScroll pad the scrolled content, so the bottom inset scrolls
        // with the sheet and the save button can scroll clear of the navigation bar.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp)
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(bottom = 18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            PlaceSheetHeader("add.svg", saText("Create map marker"), "X ${point.x} · Z ${point.z}")
            // Input longer than 48 characters is cut to its first 48, so pasting a 60-character
            // name keeps 48. The default biome label is passed to onSave unchanged if the user
            // never edits it.
            OutlinedTextField(
                value = label,
                onValueChange = { label = it.take(48) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(saText("Marker name")) },
                singleLine = true,
                shape = RoundedCornerShape(15.dp),
            )
            Text(saText("Marker style"), color = NavigationMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            // maxItemsInEachRow = 4 caps each row even when more chips would fit, so 10 styles
            // wrap into rows of 4, 4 and 2.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                maxItemsInEachRow = 4,
            ) {
                styles.forEach { style ->
                    FilterChip(
                        selected = style.id == styleId,
                        onClick = { styleId = style.id },
                        label = { Text(saText(style.label), fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                        leadingIcon = {
                            MapGlyph(style.icon, style.color, Modifier.size(16.dp))
                        },
                    )
                }
            }
            // The button is never disabled. The label is trimmed first, and a blank or
            // whitespace-only label such as "   " is saved as the localized "Saved place".
            Button(
                onClick = {
                    onSave(label.trim().ifBlank { saText("Saved place") }, styleId)
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(15.dp),
            ) {
                Text(saText("Save marker"), fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** Draws icons/<icon> tinted with [color]; the size comes from [modifier] alone. */
@Composable
private fun MapGlyph(icon: String, color: Color, modifier: Modifier) {
    // SvgIcon takes its tint from the surrounding content color, as the Surface in
    // PlaceSheetHeader relies on. Providing color here recolors only this glyph and leaves the
    // chip's label untouched.
    CompositionLocalProvider(LocalContentColor provides color) {
        SvgIcon(assetName = icon, contentDescription = null, modifier = modifier, size = Dp.Unspecified)
    }
}
