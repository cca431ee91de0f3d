/*
 * Places one labelled marker at x/z in a given seed, edition, version and dimension.
 */
package com.elmeto.seedatlas.data

data class SeedAtlasMarkerRequest(
    val clientId: String,
    val seed: String,
    val edition: String,
    val version: String,
    val dimension: Int,
    val x: Int,
    val z: Int,
    val label: String,
    val icon: String,
)
