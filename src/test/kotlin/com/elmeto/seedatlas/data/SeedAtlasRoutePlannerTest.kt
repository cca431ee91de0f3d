/*
 * Tests the route functions that need no native code. seedAtlasRouteVariants turns a start and an
 * end point into three straight-line route options. seedAtlasTravelEstimates turns one route plus
 * a set of travel modes into times sorted fastest first. The terrain case is built by copying a
 * straight variant with new distances, a water share and the terrain-aware flag.
 */
package com.elmeto.seedatlas.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.hypot

/** The pure parts only: terrain routes call native code. */
class SeedAtlasRoutePlannerTest {
    private val start = SeedAtlasRoutePoint(100.0, 64.0, 200.0)

    /**
     * Sums only the horizontal x/z length of each segment and ignores y, so it can be checked
     * against horizontalBlocks.
     */
    private fun pathLength(path: List<SeedAtlasRoutePoint>) =
        path.zipWithNext().sumOf { (a, b) -> hypot(b.x - a.x, b.z - a.z) }

    /**
     * Looks modes up by id in SEEDATLAS_TRAVEL_MODES; first() throws if an id is missing, which
     * fails the test early.
     */
    private fun modes(vararg ids: String) = ids.map { id -> SEEDATLAS_TRAVEL_MODES.first { it.id == id } }

    @Test
    fun straightVariantsLengthenByTheirFactorAndBendToOppositeSides() {
        // The offset is 600 by 800 blocks, so the horizontal distance is 1000 (a 3-4-5 triangle),
        // with a climb of 30.
        val end = SeedAtlasRoutePoint(100.0 + 600.0, 94.0, 200.0 + 800.0)
        val variants = seedAtlasRouteVariants(start, end)
        assertEquals(listOf("direct", "practical", "terrain"), variants.map { it.id })
        assertEquals(listOf(1.0, 1.15, 1.3), variants.map { it.factor })
        variants.forEach { variant ->
            assertEquals(1000.0 * variant.factor, variant.horizontalBlocks, 1e-9)
            // Only the spatial distance is scaled by the factor; the vertical difference stays at
            // 30 for every variant.
            assertEquals(hypot(1000.0, 30.0) * variant.factor, variant.spatialBlocks, 1e-9)
            assertEquals(30.0, variant.verticalBlocks, 0.0)
            // The bent paths must really be factor times longer, so with factor 1.3 the drawn
            // polyline is 1300 blocks.
            assertEquals(variant.horizontalBlocks, pathLength(variant.path), 1e-9)
            assertEquals(listOf(start, end), listOf(variant.path.first(), variant.path.last()))
        }
        // The direct variant is only its two endpoints; the others add a bend point at index 1.
        assertEquals(2, variants[0].path.size)
        // The bulges of the second and third variants lie on opposite sides of the straight line.
        fun side(point: SeedAtlasRoutePoint) = Math.signum(600.0 * (point.z - start.z) - 800.0 * (point.x - start.x))
        assertEquals(-side(variants[1].path[1]), side(variants[2].path[1]), 0.0)
    }

    @Test
    fun bearingStartsNorthAndTurnsClockwise() {
        fun towards(dx: Double, dz: Double) =
            seedAtlasRouteVariants(start, SeedAtlasRoutePoint(start.x + dx, start.y, start.z + dz)).first()
        // Bearing 0 is toward -Z, and +X gives 90, so angles turn clockwise from north.
        assertEquals(0.0 to "North", towards(0.0, -50.0).let { it.bearing to it.direction })
        assertEquals(90.0 to "East", towards(50.0, 0.0).let { it.bearing to it.direction })
        // An offset of -20, +50 gives about 201.8 degrees, which falls in the south-southwest
        // sector of a 16-point compass.
        assertEquals("South-southwest", towards(-20.0, 50.0).direction)
        // 350 degrees falls in the north sector.
        assertEquals("North", towards(-10.0, -57.0).direction)
        // Only y differs, so there is no horizontal direction.
        val same = seedAtlasRouteVariants(start, start.copy(y = 10.0))
        assertNull(same[0].bearing)
        assertEquals("Same horizontal position", same[0].direction)
        // With no horizontal offset none of the variants bends; all three are just the two
        // endpoints.
        assertTrue(same.all { it.path == listOf(start, start.copy(y = 10.0)) })
    }

    @Test
    fun selectingAnAquaticModeSwapsTheThirdProfileToWaterways() {
        val end = SeedAtlasRoutePoint(0.0, 64.0, 0.0)
        // Walking alone keeps the third profile on "Avoid water"; adding an aquatic mode renames
        // it.
        assertEquals("Avoid water", seedAtlasRouteVariants(start, end, setOf("walk"))[2].englishName)
        assertEquals("Prefer waterways", seedAtlasRouteVariants(start, end, setOf("walk", "boat-water"))[2].englishName)
    }

    @Test
    fun straightRouteEstimatesUseHorizontalOrSpatialDistanceFastestFirst() {
        // An offset of 300 by 400 gives 500 horizontal blocks with a 40-block climb.
        val route = seedAtlasRouteVariants(start, SeedAtlasRoutePoint(start.x + 300.0, 104.0, start.z + 400.0)).first()
        val estimates = seedAtlasTravelEstimates(route, modes("walk", "elytra", "sneak"))
        // The order is ascending seconds: elytra at 30 blocks/s, then walk at 4.317, then sneak.
        assertEquals(listOf("elytra", "walk", "sneak"), estimates.map { it.mode.id })
        // Flight uses the spatial distance hypot(500, 40); walking uses only the 500 horizontal
        // blocks.
        assertEquals(hypot(500.0, 40.0) / 30.0, estimates[0].seconds, 1e-9)
        assertEquals(500.0 / 4.317, estimates[1].seconds, 1e-9)
    }

    @Test
    fun terrainRouteEstimatesSplitWaterAndLandExceptForRailsAndFlight() {
        val path = listOf(SeedAtlasRoutePoint(0.0, 60.0, 0.0), SeedAtlasRoutePoint(30.0, 70.0, 40.0))
        // The copy replaces the distances, the path and the water share and marks the route
        // terrain-aware. The path endpoints are 50 blocks apart horizontally (30, 40), while
        // verticalBlocks is 120 rather than the 10-block y gap. The elytra figure therefore uses
        // hypot(50, 120) = 130 blocks.
        val route = seedAtlasRouteVariants(path[0], path[1]).first().copy(
            horizontalBlocks = 180.0, spatialBlocks = 200.0, verticalBlocks = 120.0,
            path = path, waterShare = 0.25, terrainAware = true,
        )
        val seconds = seedAtlasTravelEstimates(
            route, modes("walk", "sprint", "swim", "boat-water", "minecart", "elytra"),
        ).associate { it.mode.id to it.seconds }
        // A quarter of the 200 spatial blocks is water: 50 blocks at 2.2 plus 150 land blocks at
        // 4.317.
        assertEquals(50.0 / 2.2 + 150.0 / 4.317, seconds.getValue("walk"), 1e-9)
        // Sprint uses the whole 200 blocks at 5.612 with no water split.
        assertEquals(200.0 / 5.612, seconds.getValue("sprint"), 1e-9)
        assertEquals(50.0 / 2.2 + 150.0 / 4.317, seconds.getValue("swim"), 1e-9)
        // The boat reverses the split speeds: 8.0 on the 50 water blocks and 2.0 on the 150 land
        // blocks.
        assertEquals(50.0 / 8.0 + 150.0 / 2.0, seconds.getValue("boat-water"), 1e-9)
        // The minecart covers all 200 blocks at 8.0, whatever the water share.
        assertEquals(200.0 / 8.0, seconds.getValue("minecart"), 1e-9)
        // Flight goes straight from the first to the last path point and climbs the vertical difference.
        assertEquals(hypot(50.0, 120.0) / 30.0, seconds.getValue("elytra"), 1e-9)
    }
}
