/*
 * Lists the possible outcomes a store update check reports.
 */
package com.elmeto.seedatlas.update

enum class SeedAtlasStoreUpdateStatus {
    UpdateAvailable,
    NoUpdate,
    /**
     * The only value SeedAtlasStoreUpdateChecker.check ever passes back.
     */
    Unavailable
}
