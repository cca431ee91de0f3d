/*
 * Puts the ONLINE WORKSPACE heading through DrawerSectionLabel, typed as lazy-list item content
 * for the drawer.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.elmeto.seedatlas.i18n.saText

val DrawerOnlineWorkspaceLabel: @Composable LazyItemScope.() -> Unit = {
    DrawerSectionLabel(saText("ONLINE WORKSPACE"))
}
