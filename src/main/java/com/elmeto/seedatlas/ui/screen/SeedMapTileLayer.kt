/*
 * Turns a map viewport into tile coordinates and renders each tile from native generators.
 * seedMapResolution converts zoom into quart cells per screen pixel, and seedMapVisibleTileRange
 * uses that to find the tiles covering the viewport. seedMapVisibleTiles orders those tiles from
 * the centre outward, and seedMapOuterTileRing lists the ring around them, capped for prefetching.
 * generateSeedMapTile asks native code for biome ids, and for relief worlds also for heights; it
 * shades them on a padded grid, crops it and wraps the pixels in a bitmap. No mutable state is
 * shared between these functions.
 */
package com.elmeto.seedatlas.ui.screen

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.IntSize
import com.elmeto.seedatlas.data.SeedMapEdition
import com.elmeto.seedatlas.data.SeedMapNative
import com.elmeto.seedatlas.data.SeedMapVersion
import com.elmeto.seedatlas.data.waterBiomes
import com.elmeto.seedatlas.i18n.saText
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Side of a tile in quart cells; at 4 blocks per cell, one tile spans 1024 blocks.
 */
internal const val SEED_MAP_TILE_CELLS: Int = 256
/**
 * Padding cells rendered on each side of a relief tile, so the one-cell neighbour reads made for
 * slope and contours see real heights at the tile edge; cropped away afterwards.
 */
internal const val SEED_MAP_TILE_GUTTER: Int = 2
internal const val SEED_MAP_TILE_CACHE_LIMIT: Int = 64
internal const val SEED_MAP_PREFETCH_DELAY_MS: Long = 120L
/**
 * Default cap on how many ring tiles seedMapOuterTileRing returns.
 */
internal const val SEED_MAP_PREFETCH_LIMIT: Int = 28

/**
 * The zoom bounds are exactly where the resolution clamp takes over: 1.35 / 1.6 = 0.84375 and 1.35
 * / 0.0625 = 21.6.
 */
internal const val SEED_MAP_MIN_ZOOM: Float = 0.84375f
internal const val SEED_MAP_MAX_ZOOM: Float = 21.6f
internal const val SEED_MAP_MIN_RESOLUTION: Float = 0.0625f
internal const val SEED_MAP_MAX_RESOLUTION: Float = 1.6f
internal const val SEED_MAP_INITIAL_RESOLUTION: Float = 1.35f

/**
 * Quart cells per screen pixel: zoom 1 gives 1.35 and zoom 2 gives 0.675. Outside the zoom bounds
 * the value stops changing.
 */
internal fun seedMapResolution(zoom: Float): Float =
    (SEED_MAP_INITIAL_RESOLUTION / zoom).coerceIn(SEED_MAP_MIN_RESOLUTION, SEED_MAP_MAX_RESOLUTION)

/**
 * Screen pixels spanned by a 544 block side, since resolution × 4 is blocks per pixel; at zoom 1
 * this is 544 / 5.4 ≈ 100.7 pixels.
 */
internal fun reliefSelectionFrameSidePixels(zoom: Float): Float =
    544f / (seedMapResolution(zoom) * 4f)

/**
 * Inverse of reliefSelectionFrameSidePixels: picks the zoom at which the 544 block frame fills the
 * smaller of 68% of the width and 52% of the height. For 1080×2000 the frame is 734.4 px, the
 * resolution 544 / 2937.6 ≈ 0.185 and the zoom ≈ 7.29.
 */
internal fun reliefSelectionZoomForViewport(viewportSize: IntSize): Float {
    val frameSide = minOf(viewportSize.width * 0.68f, viewportSize.height * 0.52f)
    // A zero or negative frame would give an infinite or negative resolution, so zoom 1 is
    // returned instead.
    if (frameSide <= 0f) return 1f
    val resolution = 544f / (frameSide * 4f)
    return (SEED_MAP_INITIAL_RESOLUTION / resolution).coerceIn(SEED_MAP_MIN_ZOOM, SEED_MAP_MAX_ZOOM)
}

/**
 * Returns the inclusive range of tiles that overlap a viewport centred on the given block, or null
 * when the viewport has no area.
 */
internal fun seedMapVisibleTileRange(
    centerBlockX: Int,
    centerBlockZ: Int,
    viewportSize: IntSize,
    zoom: Float,
): SeedMapTileRange? {
    if (viewportSize.width <= 0 || viewportSize.height <= 0) return null
    val resolution = seedMapResolution(zoom)
    // Blocks are converted to quart cells; the centre stays fractional, so the edges are not
    // rounded twice.
    val centerQuartX = centerBlockX / 4f
    val centerQuartZ = centerBlockZ / 4f
    val halfQuartWidth = viewportSize.width * resolution / 2f
    val halfQuartHeight = viewportSize.height * resolution / 2f
    // Floor on the low edge and ceil minus one on the high edge give the inclusive cells touched:
    // centre 0 with half width 10 yields cells -10..9, which is 20 cells.
    val minQuartX = floor(centerQuartX - halfQuartWidth).toInt()
    val maxQuartX = ceil(centerQuartX + halfQuartWidth).toInt() - 1
    val minQuartZ = floor(centerQuartZ - halfQuartHeight).toInt()
    val maxQuartZ = ceil(centerQuartZ + halfQuartHeight).toInt() - 1
    // floorDiv rounds toward negative infinity, so quart -300 falls in tile -2 and quart -1 in
    // tile -1; plain division would put both in wrong tiles.
    return SeedMapTileRange(
        minX = Math.floorDiv(minQuartX, SEED_MAP_TILE_CELLS),
        maxX = Math.floorDiv(maxQuartX, SEED_MAP_TILE_CELLS),
        minZ = Math.floorDiv(minQuartZ, SEED_MAP_TILE_CELLS),
        maxZ = Math.floorDiv(maxQuartZ, SEED_MAP_TILE_CELLS),
    )
}

/**
 * Lists every tile in the range ordered by squared distance to the range centre, so consumers
 * working in order reach the middle first. sortedBy is stable, so ties keep their row-major order.
 */
internal fun seedMapVisibleTiles(range: SeedMapTileRange): List<SeedMapTileCoordinate> {
    val centerX = (range.minX + range.maxX) / 2f
    val centerZ = (range.minZ + range.maxZ) / 2f
    return buildList {
        for (tileZ in range.minZ..range.maxZ) {
            for (tileX in range.minX..range.maxX) {
                add(SeedMapTileCoordinate(tileX, tileZ))
            }
        }
    }.sortedBy { tile ->
        val dx = tile.x - centerX
        val dz = tile.z - centerZ
        dx * dx + dz * dz
    }
}

/**
 * Returns the tiles bordering the range on all four sides, corners included, nearest the centre
 * first, cut to limit. A 6×7 range has a ring of 8×9 − 42 = 30 tiles, and the default limit of 28
 * drops the two farthest.
 */
internal fun seedMapOuterTileRing(
    range: SeedMapTileRange,
    limit: Int = SEED_MAP_PREFETCH_LIMIT,
): List<SeedMapTileCoordinate> {
    if (limit <= 0) return emptyList()
    val centerX = (range.minX + range.maxX) / 2f
    val centerZ = (range.minZ + range.maxZ) / 2f
    return buildList {
        // The top and bottom rows run from minX−1 to maxX+1 and so include the four corners; the
        // side columns then cover only the rows inside the range.
        for (tileX in (range.minX - 1)..(range.maxX + 1)) {
            add(SeedMapTileCoordinate(tileX, range.minZ - 1))
            add(SeedMapTileCoordinate(tileX, range.maxZ + 1))
        }
        for (tileZ in range.minZ..range.maxZ) {
            add(SeedMapTileCoordinate(range.minX - 1, tileZ))
            add(SeedMapTileCoordinate(range.maxX + 1, tileZ))
        }
    }.distinct()
        .sortedBy { tile ->
            val dx = tile.x - centerX
            val dz = tile.z - centerZ
            dx * dx + dz * dz
        }
        .take(limit)
}

/**
 * Builds one tile. The flat path colours biome ids directly. The relief path generates heights and
 * ids over a grid padded by the gutter, shades it, then crops both back to 256×256.
 */
internal fun generateSeedMapTile(
    key: SeedMapTileKey,
    version: SeedMapVersion,
): SeedMapTile {
    val world = key.world
    val coord = key.coordinate
    // The first quart cell is the tile coordinate times 256: tile (-1, 2) starts at quart (-256,
    // 512).
    val startX = coord.x * SEED_MAP_TILE_CELLS
    val startZ = coord.z * SEED_MAP_TILE_CELLS
    // Relief shading needs dimension 0, a version that supports relief and the world's
    // terrainEstimate flag; otherwise the flat path below runs.
    val shadeRelief =
        world.dimension == 0 && version.supportsRelief && world.terrainEstimate
    val biomeColors = SeedMapNative.nativeBiomeColors()
    val ids: IntArray
    val pixels: IntArray
    if (shadeRelief) {
        val paddedStartX = startX - SEED_MAP_TILE_GUTTER
        val paddedStartZ = startZ - SEED_MAP_TILE_GUTTER
        // 256 + 2 × 2 = 260 cells per side, 67600 cells in all.
        val paddedCells = SEED_MAP_TILE_CELLS + SEED_MAP_TILE_GUTTER * 2
        val paddedCount = paddedCells * paddedCells
        val relief = SeedMapNative.nativeGenerateRelief(
            version.nativeValue,
            world.seed,
            paddedStartX,
            paddedStartZ,
            paddedCells,
            paddedCells,
        )
        // Any size other than 2 × 67600 = 135200 floats fails the tile with an
        // IllegalStateException before any indexing.
        check(relief.size == paddedCount * 2) { saText("Terrain tile generation failed.") }
        // The relief buffer holds the heights first, then the biome ids as floats.
        val height = relief.copyOfRange(0, paddedCount)
        // Ids are rounded, not truncated, so a value stored as 6.9999 reads as 7.
        val reliefBiomeIds = IntArray(paddedCount) { index ->
            relief[paddedCount + index].roundToInt()
        }
        // Bedrock versions with a bedrockBiomeVersion, and worlds with altitudeBiomes, get ids
        // from a separate biome call over the same padded area; otherwise the ids returned with
        // the heights are used.
        val paddedIds =
            if (version.edition == SeedMapEdition.Bedrock && version.bedrockBiomeVersion != null) {
                generateBiomeIds(
                    version,
                    world.seed,
                    paddedStartX,
                    paddedStartZ,
                    paddedCells,
                    world.dimension,
                    world.yHeight,
                )
            } else if (world.altitudeBiomes) {
                generateBiomeIds(
                    version,
                    world.seed,
                    paddedStartX,
                    paddedStartZ,
                    paddedCells,
                    world.dimension,
                    world.yHeight,
                )
            } else {
                reliefBiomeIds
            }
        // Only the separate biome call can fail this check, because reliefBiomeIds always has
        // paddedCount entries.
        check(paddedIds.size == paddedCount) { saText("Biome tile generation failed.") }
        // Shading runs on the padded grid so the tile's edge cells get true neighbour heights.
        // Passing paddedIds as ocean makes water detection use the same ids as the colours.
        val paddedPixels = shadeSeedMapPixels(
            ids = paddedIds,
            height = height,
            cells = paddedCells,
            biomeColours = biomeColors,
            contours = world.contours,
            contourInterval = world.contourInterval,
            ocean = paddedIds,
        )
        // Both grids are cropped the same way, so ids[i] still describes pixels[i].
        ids = cropSeedMapTile(paddedIds, paddedCells)
        pixels = cropSeedMapTile(paddedPixels, paddedCells)
    } else {
        // Flat path: no neighbour cells are read, so no gutter is needed.
        ids = generateBiomeIds(
            version,
            world.seed,
            startX,
            startZ,
            SEED_MAP_TILE_CELLS,
            world.dimension,
            world.yHeight,
        )
        check(ids.size == SEED_MAP_TILE_CELLS * SEED_MAP_TILE_CELLS) {
            saText("Biome tile generation failed.")
        }
        pixels = IntArray(ids.size)
        for (index in ids.indices) {
            val id = ids[index]
            // An id outside the colour table gets an opaque fallback colour instead of an
            // exception.
            pixels[index] = if (id >= 0 && id < biomeColors.size) biomeColors[id] else 0xFF111827.toInt()
        }
    }
    // Pixels are row-major with z as the row, the same index layout as ids.
    val bitmap = Bitmap.createBitmap(pixels, SEED_MAP_TILE_CELLS, SEED_MAP_TILE_CELLS, Bitmap.Config.ARGB_8888)
    return SeedMapTile(key, bitmap.asImageBitmap(), ids)
}

/**
 * Uses the Bedrock generator when the version carries a bedrockBiomeVersion, and the generic one
 * otherwise. Both fill a square cellCount grid that starts at the given quart cell.
 */
private fun generateBiomeIds(
    version: SeedMapVersion,
    seed: Long,
    startQuartX: Int,
    startQuartZ: Int,
    cellCount: Int,
    dimension: Int,
    yHeight: Int,
): IntArray =
    if (version.edition == SeedMapEdition.Bedrock && version.bedrockBiomeVersion != null) {
        SeedMapNative.nativeGenerateBedrockBiomes(
            version.bedrockBiomeVersion,
            seed,
            startQuartX,
            startQuartZ,
            cellCount,
            cellCount,
            dimension,
            yHeight,
        )
    } else {
        SeedMapNative.nativeGenerateBiomes(
            version.nativeValue,
            seed,
            startQuartX,
            startQuartZ,
            cellCount,
            cellCount,
            dimension,
            yHeight,
        )
    }

// Strips the gutter from a padded square grid, leaving the tile's own cells.
private fun cropSeedMapTile(source: IntArray, sourceCells: Int): IntArray {
    // Each output row z begins gutter rows down and gutter cells in. With 260 source cells, row 0
    // starts at 2 × 260 + 2 = 522. sourceCells must therefore equal 256 plus twice the gutter.
    val cropped = IntArray(SEED_MAP_TILE_CELLS * SEED_MAP_TILE_CELLS)
    for (z in 0 until SEED_MAP_TILE_CELLS) {
        val sourceOffset = (z + SEED_MAP_TILE_GUTTER) * sourceCells + SEED_MAP_TILE_GUTTER
        source.copyInto(cropped, z * SEED_MAP_TILE_CELLS, sourceOffset, sourceOffset + SEED_MAP_TILE_CELLS)
    }
    return cropped
}

/**
 * Biome colours shaded by the terrain estimate on a square grid of cells x cells: light falls from
 * the north-west, so slopes facing it brighten and the far sides darken, and land is tinted by its
 * height. Water cells (by their id in ocean) keep a flat surface. With contours on, a cell whose
 * height band (contourInterval blocks) differs from its east or south neighbour is darkened, every
 * fourth band edge (an index line) more so.
 */
internal fun shadeSeedMapPixels(
    ids: IntArray,
    height: FloatArray,
    cells: Int,
    biomeColours: IntArray,
    contours: Boolean,
    contourInterval: Int,
    ocean: IntArray,
): IntArray {
    // Reads past the edge return the nearest edge cell, so outer cells get a one-sided slope
    // rather than an index error; the gutter keeps those cells out of the cropped tile.
    fun heightAt(x: Int, z: Int): Float = height[z.coerceIn(0, cells - 1) * cells + x.coerceIn(0, cells - 1)]
    // Floor keeps bands consistent below zero: with interval 8, height -1 is band -1 and height 7
    // is band 0. An interval below 1 is treated as 1.
    fun band(value: Float): Int = floor(value / contourInterval.coerceAtLeast(1)).toInt()
    return IntArray(cells * cells) { index ->
        val x = index % cells
        val z = index / cells
        val id = ids[index]
        val colour = if (id >= 0 && id < biomeColours.size) biomeColours[id] else 0xFF111827.toInt()
        // Water cells return their plain biome colour, with no slope, height tint or contour.
        if (ocean[index] in waterBiomes) return@IntArray colour
        val here = heightAt(x, z)
        // Height differences over one quart cell (4 blocks); a 45 degree slope shades by 0.35.
        val slope = ((heightAt(x - 1, z) - heightAt(x + 1, z)) + (heightAt(x, z - 1) - heightAt(x, z + 1))) / 8f
        // Height tint: 64 is neutral and each 64 blocks adds 0.1, so height 128 adds 0.1; the tint
        // is capped at +0.25 (height 224) and -0.1 (height 0). Overall light ranges from 0.45 to
        // 1.7 before contours.
        var light = 1f + (slope * 0.35f).coerceIn(-0.45f, 0.45f) + ((here - 64f) / 640f).coerceIn(-0.1f, 0.25f)
        // Only the east and south neighbours are compared, so each band edge darkens cells on one
        // side of it only.
        val crossed = listOf(band(heightAt(x + 1, z)), band(heightAt(x, z + 1))).filter { it != band(here) }
        if (contours && crossed.isNotEmpty()) {
            // Every fourth band edge is an index line and darker.
            light *= if (crossed.any { maxOf(it, band(here)) % 4 == 0 }) 0.6f else 0.78f
        }
        // Each channel is scaled by light and clamped, so light above 1 saturates at 255; alpha is
        // always opaque.
        fun channel(shift: Int): Int = (((colour shr shift) and 255) * light).roundToInt().coerceIn(0, 255)
        (0xFF shl 24) or (channel(16) shl 16) or (channel(8) shl 8) or channel(0)
    }
}
