/*
 * Fetches the spawn point and, for Java edition only, stronghold positions from native code for
 * the active seed, turning their flat x,z int arrays into map points.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.runtime.MutableLongState
import com.elmeto.seedatlas.data.SeedMapEdition
import com.elmeto.seedatlas.data.SeedMapNative
import com.elmeto.seedatlas.data.SeedMapPoint
import com.elmeto.seedatlas.data.SeedMapVersion

internal suspend fun spawnAndStrongholds(
    version: SeedMapVersion,
    activeSeed: MutableLongState
): Pair<SeedMapPoint?, List<SeedMapPoint>> {
    // A spawn result with fewer than two values gives a null spawn instead of a point.
    val spawn = SeedMapNative.nativeSpawn(version.nativeValue, activeSeed.longValue)
    val strongholds = if (version.edition == SeedMapEdition.Java) {
        SeedMapNative.nativeStrongholds(version.nativeValue, activeSeed.longValue, 24)
    } else {
        IntArray(0)
    }
    // Feature id -1 marks the spawn point, -2 a stronghold.
    return (spawn.takeIf { it.size >= 2 }?.let { SeedMapPoint(-1, it[0], it[1]) }) to
        strongholds.toList().chunked(2).mapNotNull { pair ->
            pair.takeIf { it.size == 2 }?.let {
                // An odd trailing value is dropped, so [10, 20, 30] yields one stronghold at (10,
                // 20).
                SeedMapPoint(-2, pair[0], pair[1])
            }
        }
}
