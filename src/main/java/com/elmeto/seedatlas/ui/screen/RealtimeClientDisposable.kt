/*
 * Closes the realtime client when the Compose effect holding this result is disposed, passing
 * false to its close method.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.runtime.DisposableEffectResult

import com.elmeto.seedatlas.data.SeedAtlasMinecraftRealtimeClient

internal class RealtimeClientDisposable(
    private val client: SeedAtlasMinecraftRealtimeClient,
) : DisposableEffectResult {

    override fun dispose() {
        client.close(false)
    }
}
