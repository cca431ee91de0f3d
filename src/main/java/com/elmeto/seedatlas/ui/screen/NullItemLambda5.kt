package com.elmeto.seedatlas.ui.screen

/**
 * Same as NullItemLambda1: every item maps to null.
 */
private object NullItemLambda5 : (Any) -> Any? {
    override fun invoke(item: Any): Any? {
        return null
    }
}
