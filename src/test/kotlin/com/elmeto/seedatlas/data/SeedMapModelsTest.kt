/*
 * Tests the pure seed and version helpers: seed text parsing, random seed range, numeric version
 * comparison, and which structure ids availableSeedMapStructures offers for an edition, a version
 * and a dimension.
 */
package com.elmeto.seedatlas.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SeedMapModelsTest {
    @Test
    fun numbersAreUsedAsIsAndOtherTextIsHashedLikeStringHashCode() {
        assertEquals(12345L, parseMinecraftSeed("12345"))
        // Surrounding whitespace is trimmed before the number is read.
        assertEquals(-42L, parseMinecraftSeed("  -42 "))
        // The full signed Long range parses as a number, including its minimum.
        assertEquals(Long.MIN_VALUE, parseMinecraftSeed(Long.MIN_VALUE.toString()))
        // Non-numeric text hashes like String.hashCode: the single character "a" gives its char
        // code, 97.
        assertEquals(97L, parseMinecraftSeed("a"))
        assertEquals("Glacier Bay".hashCode().toLong(), parseMinecraftSeed("Glacier Bay"))
        // A negative hash is sign-extended.
        assertEquals(Int.MIN_VALUE.toLong(), parseMinecraftSeed("polygenelubricants"))
        // Digits beyond the Long range are text.
        assertEquals("9223372036854775808".hashCode().toLong(), parseMinecraftSeed("9223372036854775808"))
        // Empty or all-whitespace input gives null, not the hash of an empty string.
        assertNull(parseMinecraftSeed(""))
        assertNull(parseMinecraftSeed(" \t "))
    }

    @Test
    fun randomSeedsStayWithinPlusMinusTwoToThe32AndReachBeyondInt() {
        // With 20,000 samples, values beyond both Int limits are all but certain to appear if the
        // range is right.
        val seeds = List(20_000) { randomMinecraftSeed() }
        // The bounds are inclusive at ±2^32 (0x100000000).
        assertTrue(seeds.all { it in -0x100000000L..0x100000000L })
        assertTrue(seeds.any { it > Int.MAX_VALUE } && seeds.any { it < Int.MIN_VALUE })
    }

    @Test
    fun versionsCompareNumericallyPartByPart() {
        // A missing trailing part counts as zero, so "1.18" equals "1.18.0".
        assertTrue(versionAtLeast("1.18", "1.18.0"))
        assertTrue(versionAtLeast("1.18.1", "1.18"))
        // Parts compare as numbers, so 26 beats 1 at the first part.
        assertTrue(versionAtLeast("26.30", "1.18"))
        assertTrue(versionAtLeast("1.21", "1.18"))
        assertFalse(versionAtLeast("1.17", "1.18"))
        // Numerically 9 < 10, so "1.9" is older than "1.10" even though a plain string comparison
        // would order them the other way.
        assertFalse(versionAtLeast("1.9", "1.10"))
        assertFalse(versionAtLeast("1.18", "1.18.1"))
    }

    /**
     * Finds the version by edition and label (first() throws on a bad label) and keeps only the
     * structure ids.
     */
    private fun structureIds(edition: SeedMapEdition, label: String, dimension: Int) =
        availableSeedMapStructures(
            SEED_MAP_VERSIONS.first { it.edition == edition && it.label == label },
            dimension,
        ).map { it.value }

    @Test
    fun javaOffersJavaStructuresOfTheDimension() {
        val overworld = structureIds(SeedMapEdition.Java, "1.16.1", 0)
        assertTrue(overworld.containsAll(listOf(7, 13, 23, 24)))
        // The Java 1.16.1 overworld list must include these ids and leave out 12.
        assertFalse(12 in overworld)
        // In the Nether (-1) and the End (1) only the dimension's own ids come back, in this
        // order.
        assertEquals(listOf(18, 19), structureIds(SeedMapEdition.Java, "26.2", -1))
        assertEquals(listOf(20, 21), structureIds(SeedMapEdition.Java, "26.2", 1))
    }

    @Test
    fun bedrockOffersBedrockStructuresFromTheirMinimumVersion() {
        val newer = structureIds(SeedMapEdition.Bedrock, "1.21", 0)
        // Bedrock 1.21 overworld gives exactly ids 1 to 12 in ascending order, and a later version
        // gives the same list.
        assertEquals((1..12).toList(), newer)
        assertEquals(newer, structureIds(SeedMapEdition.Bedrock, "26.30", 0))
        // At 1.17 only id 7 is missing, so its minimum version lies above 1.17.
        assertEquals(newer - 7, structureIds(SeedMapEdition.Bedrock, "1.17", 0))
        assertEquals(listOf(18, 19), structureIds(SeedMapEdition.Bedrock, "1.16", -1))
        // The Bedrock End offers no structures.
        assertEquals(emptyList<Int>(), structureIds(SeedMapEdition.Bedrock, "1.21", 1))
    }
}
