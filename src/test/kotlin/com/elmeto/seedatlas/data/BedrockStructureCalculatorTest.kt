/*
 * Checks Bedrock structure placement against fixed properties rather than stored positions: the
 * Mersenne Twister's reference outputs, where candidates may land in a region, their dependence on
 * the seed's low 32 bits, the nether's fortress-or-bastion split, and the box filter of structures
 * with its 4096 cap. Expected results are built from candidate, so structures is checked as a
 * filter and merge of candidate's results.
 */
package com.elmeto.seedatlas.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Only types without biome rules (11, 18, 19) go through [BedrockStructureCalculator.structures]:
 * the others validate biomes through native code.
 */
class BedrockStructureCalculatorTest {
    /**
     * javaVersionsAreRefused relies on the list's first entry being a Java version, so the Bedrock
     * entry has to be searched for.
     */
    private val bedrock = SEED_MAP_VERSIONS.first { it.edition == SeedMapEdition.Bedrock }

    @Test
    fun mersenneTwisterGivesTheReferenceSequence() {
        val random = Mt19937(5489)
        // nextInt returns a signed Int; toUInt().toLong() reads it as the unsigned 32-bit value
        // the reference lists.
        assertEquals(listOf(3499211612L, 581869302L, 3890346734L), List(3) { random.nextInt().toUInt().toLong() })
        // Three outputs plus 9996 skipped makes the next call output number 10000.
        repeat(9996) { random.nextInt() }
        // The standard's check value: the 10000th output of the default seed.
        assertEquals(4123659995L, random.nextInt().toUInt().toLong())
        // unsignedRemainder reads -1 as 4294967295, and 4294967295 mod 24 is 15.
        assertEquals(15, unsignedRemainder(-1, 24))
    }

    @Test
    fun candidatesSitOnChunkCentresInsideTheirRegionsRange() {
        for (type in listOf(1, 5, 11, 12)) {
            val config = bedrockStructureConfigs.getValue(type)
            for (region in -6..6) {
                val point = BedrockStructureCalculator.candidate(type, 77L, region, -region)!!
                // First and last chunk centres the range allows in the region.
                val firstX = region * config.spacing * 16 + 8
                val firstZ = -region * config.spacing * 16 + 8
                val span = (config.range - 1) * 16
                // floorMod keeps the centre test right for negative coordinates: floorMod(-24, 16)
                // is 8, while -24 % 16 is -8.
                assertTrue("$type $point", point.x in firstX..firstX + span && Math.floorMod(point.x, 16) == 8)
                assertTrue("$type $point", point.z in firstZ..firstZ + span && Math.floorMod(point.z, 16) == 8)
            }
        }
    }

    @Test
    fun positionsDependOnTheSeedsLow32BitsOnly() {
        val regions = (-5..5).flatMap { x -> (-5..5).map { z -> x to z } }
        fun points(seed: Long) = regions.map { (x, z) -> BedrockStructureCalculator.candidate(11, seed, x, z) }
        // Adding 1L shl 32 changes only bit 32, so equal point lists show the higher bits are
        // ignored. Seeds 123 and 124 differ in the low bits and must give other points.
        assertEquals(points(123L), points(123L + (1L shl 32)))
        assertNotEquals(points(123L), points(124L))
    }

    @Test
    fun eachNetherRegionHoldsEitherAFortressOrABastion() {
        var fortresses = 0
        for (x in -10..10) for (z in -10..10) {
            val fortress = BedrockStructureCalculator.candidate(18, 5L, x, z)
            val bastion = BedrockStructureCalculator.candidate(19, 5L, x, z)
            // Exactly one of the two is non-null in every region.
            assertTrue((fortress == null) != (bastion == null))
            if (fortress != null) fortresses++
        }
        // Two of six outcomes are fortresses.
        assertTrue(fortresses in 100..200)
    }

    @Test
    fun structuresInABoxAreExactlyTheRegionCandidatesInsideItInclusive() {
        val (minX, minZ, maxX, maxZ) = listOf(-3001, -777, 2345, 4000)
        val found = BedrockStructureCalculator.structures(bedrock, 99L, intArrayOf(11, 42, 18), minX, minZ, maxX, maxZ)
        // Regions -10..10 reach beyond 4800 blocks for both types; type 42 has no config.
        val expected = listOf(11, 18).flatMap { type ->
            (-10..10).flatMap { x -> (-10..10).mapNotNull { z -> BedrockStructureCalculator.candidate(type, 99L, x, z) } }
                .filter { it.x in minX..maxX && it.z in minZ..maxZ }
        }
        // Equal sets plus equal sizes mean no point is missing and none is repeated.
        assertEquals(expected.toSet(), found.toSet())
        assertEquals(expected.size, found.size)

        val edge = BedrockStructureCalculator.candidate(11, 99L, -1, 2)!!
        // A box that is a single point, the candidate itself, still returns it, which shows both
        // edges of the box are inclusive.
        assertEquals(listOf(edge), BedrockStructureCalculator.structures(bedrock, 99L, intArrayOf(11), edge.x, edge.z, edge.x, edge.z))
    }

    @Test
    fun resultsAreCappedAt4096AcrossAllTypes() {
        // A square 40000 blocks wide holds more nether regions than the cap allows for both types
        // together.
        val box = intArrayOf(-20_000, -20_000, 20_000, 20_000)
        fun structures(vararg types: Int) =
            BedrockStructureCalculator.structures(bedrock, 3L, types, box[0], box[1], box[2], box[3])
        val fortresses = structures(18)
        // Fortresses alone stay under 4096, but adding the bastions would pass it, so the cap has
        // to cut into type 19.
        assertTrue(fortresses.size in 1000..4000 && structures(19).size > 4096 - fortresses.size)
        val both = structures(18, 19)
        assertEquals(4096, both.size)
        // Every fortress is kept, so types are filled in the order passed and the cut falls on the
        // bastions. A second call gives the same list.
        assertEquals(fortresses, both.filter { it.type == 18 })
        assertEquals(both, structures(18, 19))
    }

    @Test(expected = IllegalArgumentException::class)
    fun javaVersionsAreRefused() {
        BedrockStructureCalculator.structures(SEED_MAP_VERSIONS.first(), 1L, intArrayOf(11), 0, 0, 100, 100)
    }
}
