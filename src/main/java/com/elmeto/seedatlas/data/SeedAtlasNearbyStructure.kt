/*
 * A named structure of a numeric type at integer x and z, with an integer distance.
 */
package com.elmeto.seedatlas.data

data class SeedAtlasNearbyStructure(
    val type: Int,
    val name: String,
    val x: Int,
    val z: Int,
    val distance: Int,
)
