/*
 * Maps a list position to the key computed for that item.
 */
package com.elmeto.seedatlas.ui.screen

private class ItemKeyAtIndex(private val key: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
