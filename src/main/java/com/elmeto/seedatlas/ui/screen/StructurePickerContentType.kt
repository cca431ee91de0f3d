/*
 * Adapts a per-structure content-type function to the index-based lookup that lazy lists use.
 */
package com.elmeto.seedatlas.ui.screen

import com.elmeto.seedatlas.data.SeedMapStructure

class StructurePickerContentType(
    private val contentType: (SeedMapStructure) -> Any?,
    private val items: List<SeedMapStructure>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
