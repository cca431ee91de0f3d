package com.elmeto.seedatlas.ui.screen

// Content type used for lazy list items that declare none.
internal object DefaultItemContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all such items share one type.
     */
    override fun invoke(ignored: Any?): Nothing? = null
}
