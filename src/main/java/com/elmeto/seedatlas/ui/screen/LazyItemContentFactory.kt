/*
 * Wraps an ItemContent in the index-taking lambda that lazy-list items accept; each call runs
 * Content with the item scope as receiver.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Turns a row class into the item content of LazyListScope.items(count, ...), so one instance
 * draws every index of its list.
 */
object LazyItemContentFactory {
    interface ItemContent {
        @Composable
        fun LazyItemScope.Content(index: Int)
    }

    fun create(content: ItemContent): @Composable LazyItemScope.(Int) -> Unit = { index ->
        with(content) { Content(index) }
    }
}
