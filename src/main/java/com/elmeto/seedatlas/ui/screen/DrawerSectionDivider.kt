/*
 * Draws a horizontal rule between drawer sections, typed as lazy-list item content.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Spacing is 10 dp above and 8 dp below, and the theme outline colour at 70% alpha makes the rule
 * lighter than a full outline.
 */
val DrawerSectionDivider: @Composable LazyItemScope.() -> Unit = {
    HorizontalDivider(
        modifier = Modifier.padding(top = 10.dp, bottom = 8.dp),
        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.7f),
    )
}
