/*
 * Loads two native libraries and declares JNI entry points for biome, relief, spawn, stronghold,
 * structure and seed-search generation. Two Kotlin wrappers turn the flat arrays those calls
 * return into typed results.
 */
package com.elmeto.seedatlas.data

object SeedMapNative {
    /**
     * Both libraries load once, when the object is first touched; a failed load throws during
     * object initialization, so no member here becomes usable.
     */
    init {
        System.loadLibrary("seedatlas_java")
        System.loadLibrary("seedatlas_bedrock")
    }

    external fun nativeBiomeAt(mcVersion: Int, seed: Long, blockX: Int, blockZ: Int, dimension: Int, yHeight: Int): Int
    external fun nativeBiomeColors(): IntArray
    external fun nativeGenerateBiomes(mcVersion: Int, seed: Long, areaX: Int, areaZ: Int, areaWidth: Int, areaHeight: Int, dimension: Int, yHeight: Int): IntArray
    external fun nativeGenerateRelief(mcVersion: Int, seed: Long, areaX: Int, areaZ: Int, areaWidth: Int, areaHeight: Int): FloatArray
    external fun nativeGenerateBedrockBiomes(version: Int, seed: Long, areaX: Int, areaZ: Int, areaWidth: Int, areaHeight: Int, dimension: Int, yHeight: Int): IntArray
    external fun nativeSpawn(mcVersion: Int, seed: Long): IntArray
    external fun nativeStrongholds(mcVersion: Int, seed: Long, count: Int): IntArray
    external fun nativeStructures(mcVersion: Int, seed: Long, structureTypes: IntArray, minX: Int, minZ: Int, maxX: Int, maxZ: Int): IntArray
    external fun nativeFindMatchingSeedBatch(
        mcVersion: Int,
        startingSeed: Long,
        biomeIds: IntArray,
        structureType: Int,
        rangeBlocks: Int,
        dimension: Int,
        yHeight: Int,
        maxCandidates: Int,
    ): LongArray

    /**
     * Reads the native result as consecutive (type, x, z) triples; for example [5, 100, -40, 7, 0,
     * 0] gives two points, and a trailing group shorter than three is dropped instead of failing.
     */
    fun structures(
        mcVersion: Int,
        seed: Long,
        structureTypes: IntArray,
        minX: Int,
        minZ: Int,
        maxX: Int,
        maxZ: Int,
    ): List<SeedMapPoint> =
        nativeStructures(mcVersion, seed, structureTypes, minX, minZ, maxX, maxZ)
            .toList()
            .chunked(3)
            .mapNotNull { values ->
                if (values.size == 3) SeedMapPoint(values[0], values[1], values[2]) else null
            }

    fun findMatchingSeedBatch(
        mcVersion: Int,
        startingSeed: Long,
        biomeIds: IntArray,
        structureType: Int,
        rangeBlocks: Int,
        dimension: Int,
        yHeight: Int,
        maxCandidates: Int,
    ): SeedFinderBatch {
        val values = nativeFindMatchingSeedBatch(
            mcVersion,
            startingSeed,
            biomeIds,
            structureType,
            rangeBlocks,
            dimension,
            yHeight,
            maxCandidates,
        )
        // Decodes by position: found is true only when index 0 equals 1, seedOrNext is index 1 and
        // checked is index 2; missing indices fall back to false, startingSeed and 0, so an empty
        // array yields (false, startingSeed, 0).
        return SeedFinderBatch(
            found = values.getOrElse(0) { 0L } == 1L,
            seedOrNext = values.getOrElse(1) { startingSeed },
            checked = values.getOrElse(2) { 0L },
        )
    }
}
