/*
 * Wraps the structure toggle callback in function objects bound to one structure. A row click and
 * a checkbox change both call the same onToggle with the structure captured when the object is
 * built.
 */
package com.elmeto.seedatlas.ui.screen

import com.elmeto.seedatlas.data.SeedMapStructure

/**
 * Click handler that always toggles its one fixed structure.
 */
internal class StructureToggleAction(
    private val onToggle: (SeedMapStructure) -> Unit,
    private val structure: SeedMapStructure,
) : () -> Unit {
    override fun invoke() = onToggle(structure)
}

/**
 * Checkbox handler for the same structure; the new checked value is not needed, since the row's
 * state comes from the selection.
 */
internal class StructureCheckChangeHandler(
    private val onToggle: (SeedMapStructure) -> Unit,
    private val structure: SeedMapStructure,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) = onToggle(structure)
}
