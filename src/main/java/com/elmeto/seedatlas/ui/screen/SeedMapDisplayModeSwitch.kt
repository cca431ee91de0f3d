/*
 * Provides two small map overlays: a chip switch between display modes and a dark hint label. The
 * switch keeps no state. It reports a tap through onChoose and highlights whichever mode the
 * caller passes back as selected, so the highlight moves only once the caller updates selected.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elmeto.seedatlas.i18n.saText

/** The map's 2D / 3D / first-person switch; [selected] is the mode shown as chosen. */
@Composable
internal fun SeedMapDisplayModeSwitch(
    selected: SeedMapDisplayMode,
    onChoose: (SeedMapDisplayMode) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A near-opaque white backing keeps the chips legible over the map.
    Surface(modifier, shape = RoundedCornerShape(14.dp), color = Color(0xF2FFFFFF), contentColor = Color(0xFF172033)) {
        Row(Modifier.padding(horizontal = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // One chip per enum entry in declaration order; the when below has no else, so a new
            // SeedMapDisplayMode will not compile until it gets a label here.
            SeedMapDisplayMode.entries.forEach { mode ->
                FilterChip(
                    selected = mode == selected,
                    onClick = { onChoose(mode) },
                    label = {
                        Text(
                            when (mode) {
                                // "2D" and "3D" are shown as-is in every language; only the
                                // first-person label goes through saText.
                                SeedMapDisplayMode.Flat -> "2D"
                                SeedMapDisplayMode.Relief -> "3D"
                                SeedMapDisplayMode.FirstPerson -> saText("First person")
                            },
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    },
                )
            }
        }
    }
}

/** A short hint over the map, such as how to move the 3D view. */
@Composable
internal fun SeedMapModeHint(text: String, modifier: Modifier = Modifier) {
    // The hint has no line limit, so a long text wraps onto more lines instead of being cut.
    Surface(modifier, shape = RoundedCornerShape(12.dp), color = Color(0xCC111827), contentColor = Color.White) {
        Text(text, Modifier.padding(horizontal = 12.dp, vertical = 6.dp), fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}
