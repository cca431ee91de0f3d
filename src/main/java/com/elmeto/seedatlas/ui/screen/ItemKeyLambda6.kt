package com.elmeto.seedatlas.ui.screen

/**
 * Same mapping as ItemKeyLambda2: position in items to that item's key.
 */
private class ItemKeyLambda6(private val key: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
