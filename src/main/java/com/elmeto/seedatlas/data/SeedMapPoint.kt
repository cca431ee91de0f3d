/*
 * One decoded triple from SeedMapNative.structures: type code, x and z.
 */
package com.elmeto.seedatlas.data

data class SeedMapPoint(
    val type: Int,
    val x: Int,
    val z: Int,
)
