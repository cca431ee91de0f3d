/*
 * Runs a store update check and turns an available update into a raised prompt flag.
 */
package com.elmeto.seedatlas

import androidx.compose.runtime.MutableState
import com.elmeto.seedatlas.update.SeedAtlasStoreUpdateChecker
import com.elmeto.seedatlas.update.SeedAtlasStoreUpdateStatus

// Store update checks only run for Google Play installs.
internal suspend fun storeUpdateCheckEffect(
    isGooglePlay: Boolean,
    storeUpdateChecker: SeedAtlasStoreUpdateChecker,
    showStoreUpdatePrompt: MutableState<Boolean>,
) {
    if (isGooglePlay) {
        // Only UpdateAvailable sets the flag; other statuses leave it untouched, so it is never
        // reset to false here.
        storeUpdateChecker.check { status ->
            if (status == SeedAtlasStoreUpdateStatus.UpdateAvailable) {
                showStoreUpdatePrompt.value = true
            }
        }
    }
}
