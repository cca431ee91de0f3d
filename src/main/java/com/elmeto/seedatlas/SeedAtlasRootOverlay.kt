/*
 * Lists the overlays that can sit over the root screen: an online destination carrying its target,
 * a scanner, or privacy.
 */
package com.elmeto.seedatlas

import com.elmeto.seedatlas.ui.screen.SeedAtlasOnlineDestination

internal sealed interface SeedAtlasRootOverlay {
    data class Online(val destination: SeedAtlasOnlineDestination) : SeedAtlasRootOverlay
    data object Scanner : SeedAtlasRootOverlay
    data object Privacy : SeedAtlasRootOverlay
}
