/*
 * Enumerates decoration kinds: tree species plus mushroom, cactus, grass, rock and ice.
 */
package com.elmeto.seedatlas.ui.screen

internal enum class DecorationKind {
    Oak, Birch, DarkOak, Spruce, Jungle, Bamboo, Acacia, Mangrove, Cherry,
    PaleOak, Mushroom, Cactus, Grass, Rock, Ice
}
