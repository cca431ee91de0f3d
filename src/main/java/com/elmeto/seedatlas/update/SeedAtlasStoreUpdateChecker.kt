package com.elmeto.seedatlas.update

import android.content.Context

class SeedAtlasStoreUpdateChecker(context: Context) {
    // Store update checks are not supported in this build; always reports Unavailable.
    fun check(onResult: (SeedAtlasStoreUpdateStatus) -> Unit) {
        // The callback runs synchronously on the caller's thread, before check returns.
        onResult(SeedAtlasStoreUpdateStatus.Unavailable)
    }
}
