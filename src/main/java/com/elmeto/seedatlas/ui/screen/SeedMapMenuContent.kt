/*
 * Routes the seed map's side menu to the control panel for the selected menu entry. Every piece of
 * screen state and every callback arrives through the constructor. invoke then passes each panel
 * only the subset it reads. The class keeps no state of its own, and because all values are
 * read-only, the caller must build a fresh instance to pass changed values. Some values feed more
 * than one panel, such as version, dimension, activeSeed, and the structure-coordinate flag with
 * its setter.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import com.elmeto.seedatlas.data.SeedMapDimension
import com.elmeto.seedatlas.data.SeedMapStructure
import com.elmeto.seedatlas.data.SeedMapVersion

@Suppress("LongParameterList")
internal class SeedMapMenuContent(
    private val seedInput: String,
    private val activeSeed: Long,
    private val version: SeedMapVersion,
    private val dimension: SeedMapDimension,
    private val favorites: Set<FavoriteSeed>,
    private val onSeedInputChange: (String) -> Unit,
    private val onApplySeed: () -> Boolean,
    private val onRandomSeed: () -> Unit,
    private val onShare: () -> Unit,
    private val onSubmitSeed: () -> Unit,
    private val onToggleFavorite: () -> Unit,
    private val onOpenFavorite: (FavoriteSeed) -> Unit,
    private val onDeleteFavorite: (FavoriteSeed) -> Unit,
    private val yHeight: Int,
    private val terrainEstimate: Boolean,
    private val showContours: Boolean,
    private val altitudeBiomes: Boolean,
    private val showGrid: Boolean,
    private val binaryCoordinates: Boolean,
    private val chunkCoordinates: Boolean,
    private val showStructureCoordinates: Boolean,
    private val onChooseVersion: () -> Unit,
    private val onChooseDimension: (SeedMapDimension) -> Unit,
    private val onChooseHeight: () -> Unit,
    private val onTerrainEstimate: (Boolean) -> Unit,
    private val onShowContours: (Boolean) -> Unit,
    private val onAltitudeBiomes: (Boolean) -> Unit,
    private val onShowGrid: (Boolean) -> Unit,
    private val onBinaryCoordinates: (Boolean) -> Unit,
    private val onChunkCoordinates: (Boolean) -> Unit,
    private val onShowStructureCoordinates: (Boolean) -> Unit,
    private val centerX: Int,
    private val centerZ: Int,
    private val onGoToCoordinate: (Int, Int) -> Unit,
    private val onGoToSpawn: () -> Unit,
    private val onFoundSeed: (Long) -> Unit,
    private val availableStructures: List<SeedMapStructure>,
    private val selectedStructures: Set<Int>,
    private val onToggleStructure: (Int) -> Unit,
    private val onSelectAllStructures: () -> Unit,
    private val onClearStructures: () -> Unit,
    private val showLegend: Boolean,
    private val onShowLegend: (Boolean) -> Unit,
) {
    // Draws one panel per call, chosen by currentMenu, with each argument mapped by name from the
    // stored properties.
    @Composable
    operator fun invoke(scope: AnimatedContentScope, currentMenu: SeedMapMenu) {
        when (currentMenu) {
            // Unlike the settings and finder panels, the seed panel receives dimension.value
            // rather than the SeedMapDimension itself. It also gets the favourites set and the
            // seed actions.
            SeedMapMenu.Seed -> SeedControls(
                seedInput = seedInput,
                activeSeed = activeSeed,
                version = version,
                dimension = dimension.value,
                favorites = favorites,
                onSeedInputChange = onSeedInputChange,
                onApplySeed = onApplySeed,
                onRandomSeed = onRandomSeed,
                onShare = onShare,
                onSubmitSeed = onSubmitSeed,
                onToggleFavorite = onToggleFavorite,
                onOpenFavorite = onOpenFavorite,
                onDeleteFavorite = onDeleteFavorite,
            )
            // Settings gets the largest share: every display toggle with its setter, plus the
            // choosers for version, dimension and height.
            SeedMapMenu.Settings -> SettingsControls(
                version = version,
                dimension = dimension,
                yHeight = yHeight,
                terrainEstimate = terrainEstimate,
                showContours = showContours,
                altitudeBiomes = altitudeBiomes,
                showGrid = showGrid,
                binaryCoordinates = binaryCoordinates,
                chunkCoordinates = chunkCoordinates,
                showStructureCoordinates = showStructureCoordinates,
                onChooseVersion = onChooseVersion,
                onChooseDimension = onChooseDimension,
                onChooseHeight = onChooseHeight,
                onTerrainEstimate = onTerrainEstimate,
                onShowContours = onShowContours,
                onAltitudeBiomes = onAltitudeBiomes,
                onShowGrid = onShowGrid,
                onBinaryCoordinates = onBinaryCoordinates,
                onChunkCoordinates = onChunkCoordinates,
                onShowStructureCoordinates = onShowStructureCoordinates,
            )
            // Coordinate entry starts from the current map centre and reports a chosen X and Z
            // through onGoToCoordinate.
            SeedMapMenu.Coordinates -> CoordinateControls(
                centerX = centerX,
                centerZ = centerZ,
                onGoToCoordinate = onGoToCoordinate,
                onGoToSpawn = onGoToSpawn,
            )
            // The finder starts from the active seed and from yHeight, which is passed under the
            // name currentHeight. It hands a seed back through onFoundSeed.
            SeedMapMenu.Finder -> SeedFinderControls(
                version = version,
                dimension = dimension,
                currentHeight = yHeight,
                activeSeed = activeSeed,
                onFoundSeed = onFoundSeed,
            )
            // selectedStructures and onToggleStructure are renamed to selectedKeys and onToggle,
            // and structures are matched by Int key.
            SeedMapMenu.Structures -> StructureMenuControls(
                version = version,
                structures = availableStructures,
                selectedKeys = selectedStructures,
                onToggle = onToggleStructure,
                onSelectAll = onSelectAllStructures,
                onClear = onClearStructures,
            )
            // The overlay panel shares showStructureCoordinates and its setter with the settings
            // panel, so both panels read and write the same flag.
            SeedMapMenu.Overlay -> OverlayControls(
                showStructureCoordinates = showStructureCoordinates,
                showLegend = showLegend,
                onShowStructureCoordinates = onShowStructureCoordinates,
                onShowLegend = onShowLegend,
            )
        }
    }
}
