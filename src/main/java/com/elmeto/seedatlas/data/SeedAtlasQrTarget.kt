package com.elmeto.seedatlas.data

data class SeedAtlasQrTarget(
    val seed: Long,
    val edition: String,
    val version: String,
    val dimension: Int,
    val x: Int,
    val z: Int,
)
