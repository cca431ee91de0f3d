/*
 * Enumerates three update outcomes: open the download page, up to date, or unavailable.
 */
package com.elmeto.seedatlas.data

enum class SeedAtlasUpdateAction {
    OpenDownloadPage,
    UpToDate,
    Unavailable,
}
