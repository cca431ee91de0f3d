package com.elmeto.seedatlas.ui.screen

data class SeedAtlasMapLink(
	val seed: Long,
	val edition: String,
	val version: String,
	val x: Int,
	val z: Int,
	val dimension: Int = 0,
)
