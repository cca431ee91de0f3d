/*
 * Result of one search batch; how seedOrNext is read depends on found.
 */
package com.elmeto.seedatlas.data

data class SeedFinderBatch(
    val found: Boolean,
    val seedOrNext: Long,
    val checked: Long,
)
