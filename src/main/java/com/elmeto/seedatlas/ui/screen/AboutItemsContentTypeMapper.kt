/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package com.elmeto.seedatlas.ui.screen

internal fun <T> aboutItemsContentType(
    contentType: (item: T) -> Any?,
    items: List<T>,
) =
    object : Function1<Int, Any?> {
        override fun invoke(index: Int) = contentType(items[index])
    }
