/*
 * Turns a per-structure key function into an index-based key lookup over items.
 */
package com.elmeto.seedatlas.ui.screen

import com.elmeto.seedatlas.data.SeedMapStructure

class StructurePickerKey(
    private val key: (SeedMapStructure) -> Any,
    private val items: List<SeedMapStructure>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
