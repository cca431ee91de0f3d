/*
 * Fills the sign-in button's row with a small white spinner while busy is true and with the
 * sign-in label otherwise, so the same state that loginAccount toggles drives what the button
 * shows.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.elmeto.seedatlas.i18n.saText

@Composable
internal fun RowScope.LoginButtonContent(
    busy: MutableState<Boolean>,
) {
    // Reading busy.value here makes the content recompose when it changes.
    if (busy.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = Color.White,
            strokeWidth = 2.dp,
        )
    } else {
        // saText receives both label variants and decides which one is shown.
        Text(saText("Sign in", "\u767b\u5f55"))
    }
}
