/*
 * Renders the library search and edition filter controls from two caller-owned states, reading
 * them on each composition and writing edits straight back.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlin.text.take

internal class CommunitySeedLibraryControls(
    private val queryState: MutableState<String>,
    private val editionFilterState: MutableState<String>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val query = queryState.value
        val editionFilter = editionFilterState.value
        // Query edits are cut to 80 characters, so a 100-character paste keeps 80. Filter values
        // are stored unchanged.
        SeedLibraryControls(
            query = query,
            editionFilter = editionFilter,
            onQueryChange = remember(queryState) {
                { value -> queryState.value = value.take(80) }
            },
            onEditionFilterChange = remember(editionFilterState) {
                { value -> editionFilterState.value = value }
            }
        )
    }
}
