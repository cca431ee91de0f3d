/*
 * Renders the marker card at a list index and wires its actions: opening forwards the marker's map
 * link only when one exists, and deleting runs in the given coroutine scope while updating the
 * shared busy and error state.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.elmeto.seedatlas.data.SeedAtlasApiClient
import com.elmeto.seedatlas.data.SeedAtlasSyncedMarker

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MarkerItemContent(
    private val items: List<SeedAtlasSyncedMarker>,
    private val onOpenMap: (SeedAtlasMapLink) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val api: SeedAtlasApiClient,
    private val onRefresh: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; nothing here checks the bound.
        val marker = items[index]
        MarkerCard(
            marker = marker,
            onOpen = { marker.toMapLink()?.let(onOpenMap) },
            onDelete = {
                coroutineScope.launch {
                    // busy is cleared after the call on success and failure alike, because
                    // runCatching turns a thrown error into a failure result instead of leaving
                    // the coroutine early.
                    busy.value = true
                    runCatching { api.deleteMarker(marker.clientId) }
                        .onSuccess { onRefresh() }
                        .onFailure { error.value = it.message }
                    busy.value = false
                }
            },
        )
    }
}
