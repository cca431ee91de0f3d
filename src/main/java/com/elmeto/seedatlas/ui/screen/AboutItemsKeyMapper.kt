/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.elmeto.seedatlas.ui.screen

internal fun <T> aboutItemsKey(
    key: (item: T) -> Any,
    items: List<T>,
) =
    object : Function1<Int, Any?> {
        override fun invoke(index: Int) = key(items[index])
    }
