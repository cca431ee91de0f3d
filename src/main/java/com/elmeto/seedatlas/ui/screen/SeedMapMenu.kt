/*
 * Menus of the seed map, each with a short label and a title passed through saText. Settings,
 * Coordinates and Structures have a longer title, and the others reuse their label as the title.
 */
package com.elmeto.seedatlas.ui.screen

import com.elmeto.seedatlas.i18n.saText

internal enum class SeedMapMenu {
    Seed,
    Settings,
    Coordinates,
    Finder,
    Structures,
    Overlay;

    val label: String
        get() = saText(when (this) {
            Seed -> "Seed"
            Settings -> "Settings"
            Coordinates -> "Coordinates"
            Finder -> "Seed finder"
            Structures -> "Structures"
            Overlay -> "Display"
        })

    val title: String
        get() = saText(when (this) {
            Settings -> "Map settings"
            Coordinates -> "Go to coordinates"
            Structures -> "Structure markers"
            else -> label
        })
}
