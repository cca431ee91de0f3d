/*
 * Checks the 3D relief renderer and the grid it draws. Covered are the relief window fetched
 * around a block, the camera clamps, ray picking, marker projection, first-person movement and
 * decoration counts. Most tests build a SeedMapRender by hand on a 1x1 bitmap with chosen heights
 * and biome ids. Each cell's biome id is its index, so a hit's id gives back its cell. The
 * renderer helper submits the render and then sets a 400 by 400 surface, so picks and projections
 * use a viewport centred at (200, 200).
 */
package com.elmeto.seedatlas.ui.screen

import android.graphics.Bitmap
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.asImageBitmap
import com.elmeto.seedatlas.data.SEED_MAP_VERSIONS
import com.elmeto.seedatlas.data.SeedMapNative
import com.elmeto.seedatlas.data.SeedMapPoint
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class SeedMapReliefRendererTest {
    /**
     * The grid origin in quarts; a quart is four blocks, so cell (cx, cz) lies at block ((100 +
     * cx) * 4, (-50 + cz) * 4).
     */
    private val startQuartX = 100
    private val startQuartZ = -50

    /** An n x n grid starting at quart (100, -50); each cell's biome id is its index. */
    private fun render(n: Int, height: (x: Int, z: Int) -> Float, biome: (Int) -> Int = { it }) = SeedMapRender(
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).asImageBitmap(),
        IntArray(n * n, biome),
        FloatArray(n * n) { height(it % n, it / n) },
        n,
        startQuartX,
        startQuartZ,
    )

    private fun renderer(render: SeedMapRender, markers: List<SeedMapPoint> = emptyList()) =
        SeedMapReliefRenderer().apply {
            submit(render, 7L, IntArray(0), markers)
            // The 400 by 400 surface puts the screen centre at (200, 200), where the pick and
            // projection tests aim.
            onSurfaceChanged(null, 400, 400)
        }

    @Test
    fun reliefRenderIsA136CellWindowAroundTheBlockCachedAndOverworldOnly() {
        val version = SEED_MAP_VERSIONS.first()
        // A cache of four entries lets the repeat call below return the same object.
        val cache = SeedMapRenderCache(4)
        // Centre z -37, height 64 and the false flag stay fixed; only the dimension and centre x
        // vary.
        fun relief(dimension: Int, centerX: Int = 1001) = runBlocking {
            reliefRender(
                version, cache, mutableIntStateOf(centerX), mutableIntStateOf(-37), mutableLongStateOf(12345L),
                mutableIntStateOf(dimension), mutableIntStateOf(64), mutableStateOf(false),
            )
        }
        val render = relief(0)
        assertEquals(136, render.cellCount)
        // Block 1001 is quart 250 and block -37 quart -10 (rounded down); 68 cells lie before each.
        assertEquals(182, render.startQuartX)
        assertEquals(-78, render.startQuartZ)
        assertEquals(136, render.bitmap.width)
        // The native call returns all the heights first, then the biome ids as floats, which the
        // render rounds to ints.
        val native = SeedMapNative.nativeGenerateRelief(version.nativeValue, 12345L, 182, -78, 136, 136)
        assertArrayEquals(native.copyOfRange(0, 136 * 136), render.heights, 0f)
        assertArrayEquals(IntArray(136 * 136) { native[136 * 136 + it].roundToInt() }, render.biomeIds)
        // The same arguments hit the cache, and the cache returns the same instance.
        assertSame(render, relief(0))
        // Any dimension other than 0 throws IllegalStateException, at this centre or another.
        assertThrows(IllegalStateException::class.java) { relief(-1) }
        assertThrows(IllegalStateException::class.java) { relief(1, centerX = 5) }
    }

    @Test
    fun cameraClampsPitchAndZoomAndRestoresAState() {
        val renderer = SeedMapReliefRenderer()
        // A large downward drag stops at the pitch floor of 13 degrees, and the reverse drag stops
        // at the ceiling of 60.
        renderer.rotateBy(10f, 1000f)
        assertEquals(45.4f, renderer.cameraState().yaw, 1e-4f)
        assertEquals(13f, renderer.cameraState().pitch)
        renderer.rotateBy(0f, -1000f)
        assertEquals(60f, renderer.cameraState().pitch)
        // Zoom stops at 3.8 going in and at 0.72 going out, and a NaN factor leaves it unchanged.
        renderer.zoomBy(100f)
        assertEquals(3.8f, renderer.cameraState().zoom)
        renderer.zoomBy(0.001f)
        renderer.zoomBy(Float.NaN)
        assertEquals(0.72f, renderer.cameraState().zoom)
        val restored = ReliefCameraState(-120f, 30f, 2f)
        // setCameraState reports whether anything changed, so the same state set twice returns
        // false.
        assertTrue(renderer.setCameraState(restored))
        assertEquals(restored, renderer.cameraState())
        assertFalse(renderer.setCameraState(restored))
        // Restored values are clamped as well: pitch 90 becomes 60 and zoom 9 becomes 3.8.
        assertTrue(renderer.setCameraState(ReliefCameraState(0f, 90f, 9f)))
        assertEquals(ReliefCameraState(0f, 60f, 3.8f), renderer.cameraState())
    }

    @Test
    fun pickReturnsTheBlockAndBiomeWhereTheViewRayMeetsTheTerrain() {
        val n = 40
        // Flat terrain at height 80 everywhere.
        val renderer = renderer(render(n, { _, _ -> 80f }))
        // The scene height of the flat top is its height above 63 scaled by 0.31, here 17 * 0.31 =
        // 5.27.
        val top = (80f - 63f) * 0.31f
        val yaw = Math.toRadians(42.0)
        val pitch = Math.toRadians(40.0)
        // Orthographic view 0.7 * n / zoom units tall; the camera looks at the origin from yaw 42, pitch 40.
        val halfView = 0.7 * n / 1.08 / 2
        // The screen centre and a point 120 pixels above it.
        for (screenY in listOf(200f, 80f)) {
            val hit = renderer.pick(200f, screenY)!!
            // The biome id is the cell index, so the remainder and the quotient give back the x
            // and z cells.
            val cellX = hit.biomeId % n
            val cellZ = hit.biomeId / n
            assertEquals((startQuartX + cellX) * 4, hit.x)
            assertEquals((startQuartZ + cellZ) * 4, hit.z)
            // The ray leaves the screen point (shifted along the camera's up vector) and descends to
            // the flat top; the march stops within one 3-unit step past the crossing.
            val up = (1 - screenY / 200.0) * halfView
            val startY = up * cos(pitch)
            val horizontal = up * -sin(pitch)
            // back is the horizontal distance along the view direction from the origin to the hit;
            // its yaw components offset the cell from the grid centre at (n - 1) / 2.
            val back = (top - startY) / sin(pitch) * cos(pitch) + horizontal
            assertEquals(back * sin(yaw) + (n - 1) / 2.0, cellX.toDouble(), 2.5)
            assertEquals(back * cos(yaw) + (n - 1) / 2.0, cellZ.toDouble(), 2.5)
        }
    }

    @Test
    fun markersInsideTheGridProjectAboveTheirTerrainAndNoneInFirstPerson() {
        val n = 40
        // The grid centre (cell 19.5) is block ((100, -50) + 19.5) * 4 = (478, -122).
        val centre = SeedMapPoint(5, 478, -122)
        // Block (0, 0) lies outside the grid's 400..556 by -200..-44 block range, so it gets no
        // projection.
        val outside = SeedMapPoint(5, 0, 0)
        val renderer = renderer(render(n, { _, _ -> 80f }), listOf(centre, outside))
        var projections: List<ReliefMarkerProjection>? = null
        renderer.onProjectionsChanged = { projections = it }
        // A drawn frame publishes the projections through onProjectionsChanged.
        renderer.onDrawFrame(null)
        val projection = projections!!.single()
        assertEquals(ReliefMarkerKey(5, 478, -122), projection.key)
        // The marker at the grid centre projects to the horizontal centre of the screen.
        assertEquals(200f, projection.x, 0.5f)
        // The anchor stands 2.6 above the top; seen at pitch 40 it rises by that height * cos(40).
        val rise = ((80f - 63f) * 0.31f + 2.6f) * cos(Math.toRadians(40.0)) / (0.7 * n / 1.08 / 2) * 200
        assertEquals(200 - rise, projection.y.toDouble(), 0.5)
        // In first person the frame still publishes, but an empty list.
        renderer.setFirstPerson(true, null)
        renderer.onDrawFrame(null)
        assertEquals(emptyList<ReliefMarkerProjection>(), projections)
    }

    @Test
    fun firstPersonSpawnsOnFlatGroundFacesAwayFromTheCliffAndMovesWithinTheGrid() {
        val n = 40
        // Flat at 80 with a cliff up to 120 from row 25 on (+Z).
        val renderer = renderer(render(n, { _, z -> if (z >= 25) 120f else 80f }))
        val positions = mutableListOf<FirstPersonPosition>()
        renderer.onFirstPersonPositionChanged = { positions += it }
        // Moving before first person is on reports no position.
        renderer.moveFirstPerson(1f, 0f)
        assertTrue(positions.isEmpty())
        // Asked for cell (20, 24) at the cliff foot: the nearest cell with no rise next to it is
        // one row back, and the first heading with no climb ahead is 90 (+X).
        renderer.setFirstPerson(true, SelectedCoordinate((startQuartX + 20) * 4, (startQuartZ + 24) * 4, 0))
        // biomeId 23 * n + 20 is cell (20, 23), which confirms the step back by one row.
        assertEquals(FirstPersonPosition((startQuartX + 20) * 4, (startQuartZ + 23) * 4, 23 * n + 20, 90f), positions.last())
        // The frame that builds the submitted scene places the viewer at that start again.
        renderer.onDrawFrame(null)
        assertEquals(FirstPersonPosition((startQuartX + 20) * 4, (startQuartZ + 23) * 4, 23 * n + 20, 90f), positions.last())
        repeat(3) { renderer.moveFirstPerson(1f, 0f) }
        // Three 0.34-cell steps along +X: 1.02 cells, 4.08 blocks.
        assertEquals((startQuartX + 20) * 4 + 4, positions.last().x)
        assertEquals((startQuartZ + 23) * 4, positions.last().z)
        // 200 steps would carry the viewer far past the edge, so the position ends at the limit.
        repeat(200) { renderer.moveFirstPerson(1f, 0f) }
        // The viewer stays one cell inside the last one (cell 38 of 0..39).
        assertEquals((startQuartX + 38) * 4, positions.last().x)
        assertEquals(23 * n + 38, positions.last().biomeId)
    }

    @Test
    fun decorationsStopAt240AndOnlyMangrovesStandAtSeaLevel() {
        fun vertices(height: Float, biome: Int) =
            buildDecorations(render(136, { _, _ -> height }, { biome }), 7L).vertexCount
        // Oaks are a six-sided trunk (72 vertices) and two or three crown lobes (24 each).
        assertTrue(vertices(80f, 4) in 240 * 120..240 * 144)
        // At height 64, biome 4 gets no decorations at all, while biome 6 does.
        assertEquals(0, vertices(64f, 4))
        assertTrue(vertices(64f, 6) > 0)
    }
}
