/*
 * Adds one single-line outlined text field to a lazy list that shows input and reports each edit
 * through onInputChange; the caller holds the text state, so the field displays only what it
 * passes back.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.elmeto.seedatlas.i18n.saText

internal fun LazyListScope.seedInputItem(
    input: String,
    onInputChange: (String) -> Unit
) {
    item {
        OutlinedTextField(
            value = input,
            onValueChange = onInputChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(saText("Seed", "\u79cd\u5b50")) },
            singleLine = true,
            shape = RoundedCornerShape(16.dp)
        )
    }
}
