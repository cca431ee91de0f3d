/*
 * Returns null for any item, so all rows share one content type.
 */
package com.elmeto.seedatlas.ui.screen

internal object NullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
