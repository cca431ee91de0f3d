/*
 * Bundles a render, seed, color palette and marker points into one value.
 */
package com.elmeto.seedatlas.ui.screen

import com.elmeto.seedatlas.data.SeedMapPoint

internal data class ReliefScene(
	val render: SeedMapRender,
	val seed: Long,
	val palette: IntArray,
	val markers: List<SeedMapPoint>,
)
