/*
 * A single shared function object, usable wherever an (Any) -> Any? parameter is expected.
 */
package com.elmeto.seedatlas.ui.screen

/**
 * Ignores its argument and always returns null, whatever the item.
 */
private object NullForEveryItem : (Any) -> Any? {
    override fun invoke(item: Any): Any? {
        return null
    }
}
