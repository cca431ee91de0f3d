/*
 * Shows the version line and the unofficial-product notice stacked 4 dp apart in one padded
 * column, typed as lazy-list item content so a list can place it directly.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elmeto.seedatlas.i18n.saText

val AboutVersionColumn: @Composable LazyItemScope.() -> Unit = {
    Column(Modifier.padding(horizontal = 8.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Only the word Version passes through saText, and the number is appended afterwards, so
        // the number stays outside the text handed to saText.
        Text(
            "${saText("Version")} 1.4.0",
            color = DrawerMuted,
            fontSize = 10.sp,
            lineHeight = 14.sp,
        )
        // Smaller size, tighter line height and semibold weight set the notice apart from the
        // version line, though both use DrawerMuted.
        Text(
            saText("NOT AN OFFICIAL MINECRAFT PRODUCT. NOT APPROVED BY OR ASSOCIATED WITH MOJANG OR MICROSOFT."),
            color = DrawerMuted,
            fontSize = 9.sp,
            lineHeight = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
