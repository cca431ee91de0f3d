package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Moves once on press, then keeps repeating the move after a short hold until released.
private suspend fun PressGestureScope.firstPersonDirectionPress(
    onMove: (Float, Float) -> Unit,
    forward: Float,
    right: Float,
    offset: Offset,
) {
    onMove(forward, right)
    // coroutineScope ties the repeater to this press, so it cannot outlive the gesture handler.
    coroutineScope {
        val repeat = launch {
            // A 180 ms hold before repeating lets a quick tap move only once; after that, about 31
            // moves per second.
            delay(180L)
            while (true) {
                onMove(forward, right)
                delay(32L)
            }
        }
        tryAwaitRelease()
        // tryAwaitRelease returns on release or cancellation, so repeating stops either way.
        repeat.cancel()
    }
}
