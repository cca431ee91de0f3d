/*
 * A suspending function object that opens the given drawer when invoked, ignoring the scope it
 * receives.
 */
package com.elmeto.seedatlas

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

private class OpenDrawerAction(
    private val drawerState: DrawerState,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        drawerState.open()
    }
}
