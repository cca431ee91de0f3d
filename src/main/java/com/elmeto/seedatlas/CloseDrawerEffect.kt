/*
 * Closes the drawer inline, suspending the caller until the close completes.
 */
package com.elmeto.seedatlas

import androidx.compose.material3.DrawerState

internal suspend fun closeDrawerEffect(
    drawerState: DrawerState,
) {
    drawerState.close()
}
