/*
 * Finds Bedrock structure positions inside an inclusive block rectangle. For each requested type,
 * structures walks a grid of regions. For each region, candidate derives one position from a
 * Mersenne Twister seeded by the world seed, the type's salt and the region coordinates.
 * matchesBiomeRules keeps the position only if the natively generated biomes around it fall in
 * each rule's allowed set.
 */
package com.elmeto.seedatlas.data

import kotlin.math.roundToInt

object BedrockStructureCalculator {
    fun structures(
        version: SeedMapVersion,
        seed: Long,
        structureTypes: IntArray,
        minX: Int,
        minZ: Int,
        maxX: Int,
        maxZ: Int,
    ): List<SeedMapPoint> {
        // Only Bedrock versions are accepted; any other edition throws IllegalArgumentException.
        require(version.edition == SeedMapEdition.Bedrock)
        val results = ArrayList<SeedMapPoint>()
        for (type in structureTypes) {
            // Type ids without a config are skipped without error.
            val config = bedrockStructureConfigs[type] ?: continue
            val regionSize = config.spacing * 16
            // floorDiv keeps negative coordinates in the correct region, and one extra region on
            // each side widens the scan. Candidates that fall outside the rectangle are dropped
            // below.
            val minRegionX = Math.floorDiv(minX, regionSize) - 1
            val maxRegionX = Math.floorDiv(maxX, regionSize) + 1
            val minRegionZ = Math.floorDiv(minZ, regionSize) - 1
            val maxRegionZ = Math.floorDiv(maxZ, regionSize) + 1
            for (regionZ in minRegionZ..maxRegionZ) {
                for (regionX in minRegionX..maxRegionX) {
                    val point = candidate(type, seed, regionX, regionZ) ?: continue
                    if (point.x !in minX..maxX || point.z !in minZ..maxZ) continue
                    if (!matchesBiomeRules(version, seed, type, point)) continue
                    results.add(point)
                    // The cap of 4096 points counts all types together, so later types in the
                    // array may be cut off.
                    if (results.size >= 4096) return results
                }
            }
        }
        return results
    }

    internal fun candidate(type: Int, seed: Long, regionX: Int, regionZ: Int): SeedMapPoint? {
        val config = bedrockStructureConfigs[type] ?: return null
        // Only the low 32 bits of the seed are used, and the Int arithmetic wraps on overflow.
        val mixedSeed = seed.toInt() + config.salt - 245998635 * regionZ - 1724254968 * regionX
        val random = Mt19937(mixedSeed)
        // At least three values are drawn, so draws[2] exists for the nether check even with
        // two-draw configs.
        val draws = IntArray(maxOf(config.draws, 3)) { random.nextInt() }
        val blockX: Int
        val blockZ: Int
        if (config.draws == 2) {
            val chunkX = unsignedRemainder(draws[0], config.range)
            val chunkZ = unsignedRemainder(draws[1], config.range)
            // This is the centre block of the chosen chunk. With spacing 32, region 2 and chunk
            // offset 5, X = (64 + 5) * 16 + 8 = 1112.
            blockX = (regionX * config.spacing + chunkX) * 16 + 8
            blockZ = (regionZ * config.spacing + chunkZ) * 16 + 8
        } else {
            // Averaging two draws and flooring the result pulls positions toward the middle of the
            // range.
            val chunkX = (unsignedRemainder(draws[0], config.range) + unsignedRemainder(draws[1], config.range)) / 2
            val chunkZ = (unsignedRemainder(draws[2], config.range) + unsignedRemainder(draws[3], config.range)) / 2
            blockX = (regionX * config.spacing + chunkX) * 16 + 8
            blockZ = (regionZ * config.spacing + chunkZ) * 16 + 8
        }
        // Fortress and Bastion split the same candidates: Fortress keeps a draws[2] remainder of 0
        // or 1 out of 6, and Bastion keeps the rest.
        when (config.netherVariant) {
            NetherVariant.Fortress -> {
                if (unsignedRemainder(draws[2], 6) >= 2) return null
            }
            NetherVariant.Bastion -> {
                if (unsignedRemainder(draws[2], 6) < 2) return null
            }
            null -> Unit
        }
        return SeedMapPoint(type = type, x = blockX, z = blockZ)
    }

    private fun matchesBiomeRules(
        version: SeedMapVersion,
        seed: Long,
        type: Int,
        position: SeedMapPoint,
    ): Boolean {
        val rules = bedrockBiomeRules[type].orEmpty()
        if (rules.isEmpty()) return true
        for (rule in rules) {
            val radius = rule.radius
            // floorDiv by 4 maps blocks to quarter cells and rounds negatives down. For example, x
            // 1112 with radius 16 spans cells 274 to 282, so the width is 9.
            val minQuartX = Math.floorDiv(position.x - radius, 4)
            val minQuartZ = Math.floorDiv(position.z - radius, 4)
            val maxQuartX = Math.floorDiv(position.x + radius, 4)
            val maxQuartZ = Math.floorDiv(position.z + radius, 4)
            val width = maxQuartX - minQuartX + 1
            val height = maxQuartZ - minQuartZ + 1
            val biomes = if (version.bedrockBiomeVersion != null) {
                SeedMapNative.nativeGenerateBedrockBiomes(
                    version.bedrockBiomeVersion,
                    seed,
                    minQuartX,
                    minQuartZ,
                    width,
                    height,
                    0,
                    62,
                )
            } else {
                // The fallback reads a relief field expected to hold two planes of width * height
                // values, and rounds the second plane to biome ids. A size mismatch gives an empty
                // array, which fails the rule.
                val field = SeedMapNative.nativeGenerateRelief(
                    version.nativeValue,
                    seed,
                    minQuartX,
                    minQuartZ,
                    width,
                    height,
                )
                val expected = width * height
                if (field.size != expected * 2) {
                    intArrayOf()
                } else {
                    IntArray(expected) { index -> field[expected + index].roundToInt() }
                }
            }
            // Every sampled cell must be allowed, and every rule must pass.
            if (biomes.isEmpty() || !biomes.all { it in rule.biomes }) return false
        }
        return true
    }
}
