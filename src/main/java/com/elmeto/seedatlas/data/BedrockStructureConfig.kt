/*
 * Holds per-type placement settings: spacing, offset range, salt, draw count and nether split.
 */
package com.elmeto.seedatlas.data

internal data class BedrockStructureConfig(
    val spacing: Int,
    val range: Int,
    val salt: Int,
    val draws: Int,
    val dimension: Int,
    val netherVariant: NetherVariant? = null,
)
