/*
 * A click action that calls onSelect with its fixed structure, so remember can cache one instance
 * per row.
 */
package com.elmeto.seedatlas.ui.screen

import com.elmeto.seedatlas.data.SeedMapStructure

internal class StructureSelectAction(
    private val onSelect: (SeedMapStructure?) -> Unit,
    private val structure: SeedMapStructure,
) : () -> Unit {
    override fun invoke() = onSelect(structure)
}
