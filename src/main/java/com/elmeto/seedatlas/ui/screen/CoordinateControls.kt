/*
 * Lets the user type block X and Z values and move the map there, or jump to the world spawn. Both
 * fields are seeded once from the centre passed in. The button parses them and calls
 * onGoToCoordinate on success; otherwise it sets a flag that shows a hint until either field is
 * edited.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elmeto.seedatlas.i18n.saText

/**
 * The Coordinates menu: block X and Z fields that start at the map centre, and a jump to the world
 * spawn. Text that is not a whole number shows a hint instead of moving the map.
 */
@Composable
internal fun CoordinateControls(
    centerX: Int,
    centerZ: Int,
    onGoToCoordinate: (Int, Int) -> Unit,
    onGoToSpawn: () -> Unit,
) {
    // remember has no key, so these start from the centre at first composition only; later map
    // moves do not overwrite what the user typed.
    var xText by remember { mutableStateOf(centerX.toString()) }
    var zText by remember { mutableStateOf(centerZ.toString()) }
    var invalid by remember { mutableStateOf(false) }
    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        menuSectionLabel(saText("GO TO BLOCK COORDINATES"))
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = xText,
                    onValueChange = { xText = it; invalid = false },
                    modifier = Modifier.weight(1f),
                    label = { Text(saText("X coordinate")) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                OutlinedTextField(
                    value = zText,
                    onValueChange = { zText = it; invalid = false },
                    modifier = Modifier.weight(1f),
                    label = { Text(saText("Z coordinate")) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
            }
        }
        if (invalid) {
            item { Text(saText("Enter valid coordinates."), color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
        }
        item {
            Button(
                onClick = {
                    val x = xText.trim().toIntOrNull()
                    val z = zText.trim().toIntOrNull()
                    if (x == null || z == null) invalid = true else onGoToCoordinate(x, z)
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(saText("Go to coordinates")) }
        }
        item {
            // This button ignores the typed fields and the hint flag entirely.
            OutlinedButton(onClick = onGoToSpawn, modifier = Modifier.fillMaxWidth()) { Text(saText("Center on world spawn")) }
        }
    }
}
