package com.elmeto.seedatlas.ui.screen

/**
 * Same mapping as ItemContentTypeLambda3: position to that item's content type.
 */
private class ItemContentTypeLambda7(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
