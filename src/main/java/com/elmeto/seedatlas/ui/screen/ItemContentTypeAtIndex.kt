/*
 * Adapts a per-item content-type function to the index-based form, reading items by position.
 */
package com.elmeto.seedatlas.ui.screen

/**
 * Turns a list position into the content type of the item there.
 */
private class ItemContentTypeAtIndex(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
