/*
 * Stores a coordinate locally by merging an optional synced marker with the selected point and
 * fallback values, and returns the Boolean that saveCoordinate reports.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.elmeto.seedatlas.data.SeedAtlasDatabase
import com.elmeto.seedatlas.data.SeedAtlasSyncedMarker
import com.elmeto.seedatlas.data.SeedMapVersion

suspend fun saveCoordinateFromMarker(
    database: SeedAtlasDatabase,
    version: SeedMapVersion,
    marker: SeedAtlasSyncedMarker?,
    point: SelectedCoordinate,
    fallbackClientId: String,
    fallbackLabel: String,
    fallbackIcon: String,
    activeSeed: MutableLongState,
    dimensionValue: MutableIntState,
    storageScope: MutableState<String>,
    submissionDisplayName: MutableState<String>
): Boolean {
    // A marker field replaces its fallback whenever the marker and that field are non-null. With a
    // null marker, the entry is the current user's own, unshared, and credited to
    // submissionDisplayName. Seed, version, dimension and scope come from the current state. A
    // negative biomeId is saved as null, so -1 becomes null while 0 stays 0.
    return database.saveCoordinate(
        seed = activeSeed.longValue,
        versionKey = version.key,
        dimension = dimensionValue.intValue,
        x = marker?.x ?: point.x,
        z = marker?.z ?: point.z,
        biomeId = point.biomeId.takeIf { it >= 0 },
        clientId = marker?.clientId ?: fallbackClientId,
        label = marker?.label ?: fallbackLabel,
        icon = marker?.icon ?: fallbackIcon,
        storageScope = storageScope.value,
        authorDisplayName = marker?.authorDisplayName ?: submissionDisplayName.value,
        ownedByCurrentUser = marker?.ownedByCurrentUser ?: true,
        shared = marker?.shared ?: false
    )
}
