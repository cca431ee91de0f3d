/*
 * Replaces the stored markers of one remote scope for the active world with a freshly received
 * list, saving each marker as a coordinate row.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import com.elmeto.seedatlas.data.SeedAtlasDatabase
import com.elmeto.seedatlas.data.SeedAtlasSyncedMarker
import com.elmeto.seedatlas.data.SeedMapVersion

internal fun saveRemoteMarkers(
    database: SeedAtlasDatabase,
    version: SeedMapVersion,
    remoteScope: String,
    remoteMarkers: List<SeedAtlasSyncedMarker>,
    activeSeed: MutableLongState,
    dimensionValue: MutableIntState,
) {
    // The delete is keyed by the active seed and the selected dimension, while each saved row
    // takes the marker's own dimension.
    database.deleteCoordinatesForWorld(activeSeed.longValue, version.key, dimensionValue.intValue, remoteScope)
    // A marker whose seed string does not parse as a Long, such as "abc", falls back to the active
    // seed.
    remoteMarkers.forEach { marker ->
        database.saveCoordinate(
            seed = marker.seed.toLongOrNull() ?: activeSeed.longValue,
            versionKey = version.key,
            dimension = marker.dimension,
            x = marker.x,
            z = marker.z,
            biomeId = null,
            clientId = marker.clientId,
            label = marker.label,
            icon = marker.icon,
            storageScope = remoteScope,
            authorDisplayName = marker.authorDisplayName,
            ownedByCurrentUser = marker.ownedByCurrentUser,
            shared = marker.shared,
        )
    }
}
