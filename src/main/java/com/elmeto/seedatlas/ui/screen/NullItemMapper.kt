package com.elmeto.seedatlas.ui.screen

// Default mapper for lazy list items that yields no value for any item.
object NullItemMapper : (Any?) -> Nothing? {
    /**
     * Ignores the item; the Nothing? return type admits only null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
