/*
 * Closes the given database when the Compose effect that returned this result is disposed.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.runtime.DisposableEffectResult

import com.elmeto.seedatlas.data.SeedAtlasDatabase

internal class DatabaseDisposable(private val database: SeedAtlasDatabase) : DisposableEffectResult {

    override fun dispose() {
        database.close()
    }
}
