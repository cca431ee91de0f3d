/*
 * Adds one lazy-list card per triple, passing its content type through the index-based mapper.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.lazy.LazyListScope

internal fun LazyListScope.aboutItems(
    items: List<Triple<String, String, String>>,
) {
    items(
        count = items.size,
        contentType = aboutItemsContentType(AboutItemsNullContentType, items),
    ) { index ->
        val (title, body, icon) = items[index]
        // Triples hold title, body, icon, but InfoCard takes the icon first.
        InfoCard(icon, title, body)
    }
}
