/*
 * Supplies a content type lambda that puts every lazy list item under a single null type.
 */
package com.elmeto.seedatlas.ui.screen

/**
 * Returns null for every item, so all items share one content type.
 */
internal object AboutItemsNullContentType : Function1<Any, Nothing?> {
    override fun invoke(item: Any) = null
}
