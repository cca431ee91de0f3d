/*
 * Closes the drawer in a coroutine launched on scope, returning before the close finishes.
 */
package com.elmeto.seedatlas

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun closeDrawer(
    scope: CoroutineScope,
    drawerState: DrawerState,
) {
    scope.launch { drawerState.close() }
}
