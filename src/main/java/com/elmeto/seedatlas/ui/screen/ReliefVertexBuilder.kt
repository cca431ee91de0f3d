/*
 * Collects interleaved vertex floats in a growable array and copies them into a direct FloatBuffer
 * in native byte order. Callers append through either addVertex overload, then call toBuffer. size
 * counts floats, so vertexCount divides it by the per-vertex stride.
 */
package com.elmeto.seedatlas.ui.screen

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

// Interleaved vertex data: position (3), normal (3), RGBA color (4) = 10 floats per vertex.
internal class ReliefVertexBuilder(initialCapacity: Int) {
	/**
	 * At least one vertex wide, so a capacity of 0 still holds one vertex before growing.
	 */
	private var values = FloatArray(maxOf(FLOATS_PER_VERTEX, initialCapacity))
	var size = 0
		private set

	val vertexCount: Int get() = size / FLOATS_PER_VERTEX

	fun addVertex(
		x: Float,
		y: Float,
		z: Float,
		normal: ReliefVec3,
		color: Rgba,
	) {
		ensureCapacity(FLOATS_PER_VERTEX)
		values[size++] = x
		values[size++] = y
		values[size++] = z
		values[size++] = normal.x
		values[size++] = normal.y
		values[size++] = normal.z
		values[size++] = color.red
		values[size++] = color.green
		values[size++] = color.blue
		values[size++] = color.alpha
	}

	fun addVertex(position: ReliefVec3, normal: ReliefVec3, color: Rgba) {
		addVertex(position.x, position.y, position.z, normal, color)
	}

	fun toBuffer(): FloatBuffer {
		return ByteBuffer.allocateDirect(size * Float.SIZE_BYTES)
			.order(ByteOrder.nativeOrder())
			.asFloatBuffer()
			.apply {
				put(values, 0, size)
				// Rewinds so readers start at the first float.
				position(0)
			}
	}

	private fun ensureCapacity(extra: Int) {
		if (size + extra <= values.size) return
		// Doubles the array, or grows to exactly the needed size when doubling is not enough.
		values = values.copyOf(maxOf(values.size * 2, size + extra))
	}
}
