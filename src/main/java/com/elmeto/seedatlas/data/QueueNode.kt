/*
 * Pairs an index with a score and orders instances by score alone, in ascending order.
 */
package com.elmeto.seedatlas.data

internal data class QueueNode(val index: Int, val score: Double) : Comparable<QueueNode> {
    override fun compareTo(other: QueueNode): Int = score.compareTo(other.score)
}
