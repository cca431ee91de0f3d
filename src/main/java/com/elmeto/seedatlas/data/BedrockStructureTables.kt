/*
 * Fixed tables for structure placement. For each structure type id there is a config with spacing,
 * range, salt, number of draws and dimension, and a list of biome rules a candidate must pass. In
 * every config the range is smaller than the spacing. Named biome sets are shared so several rules
 * reuse the same id lists. unsignedRemainder reduces a signed random draw into the range of a
 * divisor.
 */
package com.elmeto.seedatlas.data

/**
 * Keyed by structure type id. Types 1 to 4 share spacing, range and salt, so they draw the same
 * positions and differ only in biome rules.
 */
internal val bedrockStructureConfigs: Map<Int, BedrockStructureConfig> = mapOf(
    1 to BedrockStructureConfig(spacing = 32, range = 24, salt = 14357617, draws = 2, dimension = 0),
    2 to BedrockStructureConfig(spacing = 32, range = 24, salt = 14357617, draws = 2, dimension = 0),
    3 to BedrockStructureConfig(spacing = 32, range = 24, salt = 14357617, draws = 2, dimension = 0),
    4 to BedrockStructureConfig(spacing = 32, range = 24, salt = 14357617, draws = 2, dimension = 0),
    5 to BedrockStructureConfig(spacing = 27, range = 17, salt = 10387312, draws = 4, dimension = 0),
    6 to BedrockStructureConfig(spacing = 12, range = 5, salt = 14357621, draws = 4, dimension = 0),
    7 to BedrockStructureConfig(spacing = 10, range = 5, salt = 1, draws = 4, dimension = 0),
    8 to BedrockStructureConfig(spacing = 32, range = 27, salt = 10387313, draws = 4, dimension = 0),
    9 to BedrockStructureConfig(spacing = 80, range = 60, salt = 10387319, draws = 4, dimension = 0),
    10 to BedrockStructureConfig(spacing = 80, range = 56, salt = 165745296, draws = 4, dimension = 0),
    11 to BedrockStructureConfig(spacing = 40, range = 25, salt = 40552231, draws = 4, dimension = 0),
    12 to BedrockStructureConfig(spacing = 4, range = 2, salt = 10387320, draws = 4, dimension = 0),
    18 to BedrockStructureConfig(spacing = 30, range = 26, salt = 430084232, draws = 2, dimension = -1, netherVariant = NetherVariant.Fortress),
    19 to BedrockStructureConfig(spacing = 30, range = 26, salt = 430084232, draws = 2, dimension = -1, netherVariant = NetherVariant.Bastion),
)
/**
 * Used directly by types 6 and 7 and folded into the two sets below, so a change here spreads to
 * every rule built on it.
 */
private val oceanBiomes = setOf(0, 10, 24, 44, 45, 46, 47, 48, 49, 50)
/**
 * Holds the ten oceanBiomes ids plus 7 and 11, twelve in all. Type 8 must pass a rule on this set
 * and a rule on deepOceanBiomes.
 */
private val oceanAndRiverBiomes = oceanBiomes + setOf(7, 11)
/**
 * All five ids here also appear in oceanBiomes, so this set is a subset of both sets above.
 */
private val deepOceanBiomes = setOf(24, 47, 48, 49, 50)
/**
 * Every rule listed for a type must pass. Types with no entry here, such as 11, 18 and 19, skip
 * biome checks.
 */
internal val bedrockBiomeRules: Map<Int, List<BedrockBiomeRule>> = mapOf(
    1 to listOf(BedrockBiomeRule(0, setOf(2, 17, 130))),
    2 to listOf(BedrockBiomeRule(0, setOf(21, 22, 149))),
    3 to listOf(BedrockBiomeRule(0, setOf(6, 134))),
    4 to listOf(BedrockBiomeRule(0, setOf(12, 30))),
    5 to listOf(BedrockBiomeRule(2, setOf(1, 2, 5, 12, 19, 30, 31, 35, 129))),
    6 to listOf(BedrockBiomeRule(0, oceanBiomes)),
    7 to listOf(BedrockBiomeRule(0, oceanBiomes + setOf(14, 15, 16, 25, 26))),
    8 to listOf(BedrockBiomeRule(16, deepOceanBiomes), BedrockBiomeRule(29, oceanAndRiverBiomes)),
    9 to listOf(BedrockBiomeRule(32, setOf(29, 157))),
    10 to listOf(BedrockBiomeRule(0, setOf(1, 2, 5, 12, 19, 30, 31, 35, 129))),
    12 to listOf(BedrockBiomeRule(3, setOf(15, 16, 25, 26))),
)
/**
 * Treats value as unsigned so negative draws still give a non-negative result, e.g. -1 mod 24
 * gives 15.
 */
internal fun unsignedRemainder(value: Int, divisor: Int): Int = java.lang.Integer.remainderUnsigned(value, divisor)
