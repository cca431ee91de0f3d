/*
 * Orders relief marker projections by depth, greatest depth first, by comparing the second against
 * the first.
 */
package com.elmeto.seedatlas.ui.screen

internal class DepthDescendingComparator : Comparator<ReliefMarkerProjection> {
    override fun compare(
        first: ReliefMarkerProjection,
        second: ReliefMarkerProjection
    ): Int = compareValues(second.depth, first.depth)
}
