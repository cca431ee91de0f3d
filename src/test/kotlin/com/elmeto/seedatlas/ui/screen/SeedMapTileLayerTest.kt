package com.elmeto.seedatlas.ui.screen

import androidx.compose.ui.graphics.asComposeImageBitmap
import androidx.compose.ui.unit.IntSize
import org.jetbrains.skia.Bitmap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The tile rules the biome map rests on: which tiles load, their cache and terrain shading. */
class SeedMapTileLayerTest {
    @Test
    fun visibleRangeRoundsNegativeCellsDownAndEmptyViewportsShowNothing() {
        assertNull(seedMapVisibleTileRange(0, 0, IntSize(0, 800), 1.35f))
        // 400 px at one quart cell per pixel around block 0 covers cells -200..199: tiles -1 and 0.
        assertEquals(SeedMapTileRange(-1, 0, -1, 0), seedMapVisibleTileRange(0, 0, IntSize(400, 400), 1.35f))
        // An edge exactly on a tile border does not pull in the next tile.
        assertEquals(SeedMapTileRange(0, 1, 0, 1), seedMapVisibleTileRange(1024, 1024, IntSize(512, 512), 1.35f))
        assertEquals(1.6f, seedMapResolution(0.1f))
        assertEquals(0.0625f, seedMapResolution(100f))
    }

    @Test
    fun tilesLoadNearestFirstThenTheOuterRingUpToItsLimit() {
        val range = SeedMapTileRange(0, 2, 0, 2)
        assertEquals(SeedMapTileCoordinate(1, 1), seedMapVisibleTiles(range).first())
        val ring = seedMapOuterTileRing(range)
        assertEquals(16, ring.size)
        assertTrue(ring.none { it.x in 0..2 && it.z in 0..2 })
        assertEquals(4, seedMapOuterTileRing(range, limit = 4).size)
    }

    @Test
    fun theCacheEvictsTheLeastRecentlyUsedTile() {
        val cache = SeedMapTileCache(2)
        fun key(x: Int) = SeedMapTileKey(SeedMapTileWorldKey(1L, "java:1.21", 0, 62, false, false, false, 12), SeedMapTileCoordinate(x, 0))
        fun tile(x: Int) = SeedMapTile(key(x), Bitmap().apply { allocN32Pixels(1, 1) }.asComposeImageBitmap(), IntArray(0))
        cache.put(key(1), tile(1))
        cache.put(key(2), tile(2))
        cache.get(key(1))
        cache.put(key(3), tile(3))
        assertNull(cache.get(key(2)))
        assertEquals(tile(1).key, cache.get(key(1))?.key)
    }

    @Test
    fun shadingLightsSlopesDarkensContoursAndLeavesWaterFlat() {
        val cells = 3
        val colours = intArrayOf(0xFF0000FF.toInt(), 0xFF808080.toInt())
        // Land rising towards the east (away from the light) in the first two rows, water below.
        val ids = intArrayOf(1, 1, 1, 1, 1, 1, 0, 0, 0)
        val heights = floatArrayOf(64f, 80f, 96f, 64f, 80f, 96f, 64f, 80f, 96f)
        val flat = shadeSeedMapPixels(ids, heights, cells, colours, false, 12, ids)
        assertEquals(colours[0], flat[7])
        assertTrue((flat[4] and 0xFF) < 0x80)
        val contoured = shadeSeedMapPixels(ids, heights, cells, colours, true, 12, ids)
        assertTrue((contoured[4] and 0xFF) < (flat[4] and 0xFF))
        // On flat land, crossing 48 (an index line, every fourth 12-block band) is darker than 36.
        fun edge(low: Float, high: Float) = shadeSeedMapPixels(IntArray(4) { 1 }, floatArrayOf(low, high, low, high), 2, colours, true, 12, IntArray(4) { 1 })[0] and 0xFF
        assertTrue(edge(46f, 49f) < edge(34f, 37f))
    }
}
