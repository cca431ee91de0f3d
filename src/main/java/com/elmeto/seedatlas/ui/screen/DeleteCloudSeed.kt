/*
 * Removes the stored seed entry that matches the active seed, the version key and the current
 * dimension under the "cloud" source label.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import com.elmeto.seedatlas.data.SeedAtlasDatabase
import com.elmeto.seedatlas.data.SeedMapVersion

internal fun deleteCloudSeed(
    database: SeedAtlasDatabase,
    version: SeedMapVersion,
    activeSeed: MutableLongState,
    dimensionValue: MutableIntState,
) {
    database.deleteSeed(activeSeed.longValue, version.key, dimensionValue.intValue, "cloud")
}
