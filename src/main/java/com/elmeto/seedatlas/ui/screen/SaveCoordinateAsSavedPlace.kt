/*
 * Saves one coordinate to the database. When a synced marker is given, its fields are used;
 * otherwise the values come from the current selection and screen state. The result is the Boolean
 * returned by saveCoordinate.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.elmeto.seedatlas.data.SeedAtlasDatabase
import com.elmeto.seedatlas.data.SeedAtlasSyncedMarker
import com.elmeto.seedatlas.data.SeedMapVersion

/**
 * Seed and dimension always come from the state holders, never from the marker. A negative biomeId
 * is stored as null, so -1 becomes null while 0 is kept. With no marker, the entry is "Saved
 * place" with icon "explore", owned by the current user and not shared.
 */
internal fun saveCoordinateFromMarker(
    database: SeedAtlasDatabase,
    version: SeedMapVersion,
    marker: SeedAtlasSyncedMarker?,
    currentCoordinate: SelectedCoordinate,
    clientId: String,
    activeSeed: MutableLongState,
    dimensionValue: MutableIntState,
    storageScope: MutableState<String>,
    submissionDisplayName: MutableState<String>,
): Boolean = database.saveCoordinate(
    seed = activeSeed.longValue,
    versionKey = version.key,
    dimension = dimensionValue.intValue,
    x = marker?.x ?: currentCoordinate.x,
    z = marker?.z ?: currentCoordinate.z,
    biomeId = currentCoordinate.biomeId.takeIf { it >= 0 },
    clientId = marker?.clientId ?: clientId,
    label = marker?.label ?: "Saved place",
    icon = marker?.icon ?: "explore",
    storageScope = storageScope.value,
    authorDisplayName = marker?.authorDisplayName ?: submissionDisplayName.value,
    ownedByCurrentUser = marker?.ownedByCurrentUser ?: true,
    shared = marker?.shared ?: false,
)
