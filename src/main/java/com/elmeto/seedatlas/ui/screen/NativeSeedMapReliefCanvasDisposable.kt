/*
 * Disposal result for the relief canvas: it removes the observer from the owner's lifecycle and
 * pauses the surface view, skipping whichever of the two is null.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class NativeSeedMapReliefCanvasDisposable(
    private val lifecycleOwner: LifecycleOwner?,
    private val observer: LifecycleEventObserver,
    private val view: SeedMapReliefSurfaceView?
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner?.lifecycle?.removeObserver(observer)
        view?.onPause()
    }
}
