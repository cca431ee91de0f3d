package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.elmeto.seedatlas.i18n.saText

/**
 * Section heading for the preferences block, as lazy-list item content like the other drawer
 * labels.
 */
val DrawerPreferencesLabel: @Composable LazyItemScope.() -> Unit = {
    DrawerSectionLabel(saText("PREFERENCES & INFO"))
}
