/*
 * Finds structures near a player. One function snaps a coordinate to a 256-step grid, giving a
 * query center. The other measures each unique candidate by straight-line x/z distance, keeps
 * those within the radius, and returns them nearest first, capped in count.
 */
package com.elmeto.seedatlas.data

import kotlin.math.hypot
import kotlin.math.roundToInt

const val MINECRAFT_STRUCTURE_SENSING_RADIUS = 500

const val MINECRAFT_STRUCTURE_SENSING_QUERY_RADIUS = 768

const val MINECRAFT_STRUCTURE_SENSING_LIMIT = 48

const val MINECRAFT_STRUCTURE_SENSING_CENTER_STEP = 256

/**
 * Divides by the step, rounds and multiplies back, so 300 gives 256, -130 gives -256, and the half
 * step 128 rounds up to 256.
 */
fun minecraftStructureSensingCenter(coordinate: Double): Int {
    return (coordinate / MINECRAFT_STRUCTURE_SENSING_CENTER_STEP)
        .roundToInt() * MINECRAFT_STRUCTURE_SENSING_CENTER_STEP
}

fun nearbyMinecraftStructures(
    playerX: Double,
    playerZ: Double,
    candidates: List<SeedAtlasMinecraftStructureCandidate>,
    radius: Int = MINECRAFT_STRUCTURE_SENSING_RADIUS,
    limit: Int = MINECRAFT_STRUCTURE_SENSING_LIMIT,
): List<SeedAtlasMinecraftNearbyStructure> {
    // Only the first candidate with a given type and position is kept. A candidate at (300, 400)
    // seen from (0, 0) is 500 away and passes the inclusive radius test. A negative limit yields
    // an empty list.
    return candidates
        .distinctBy { Triple(it.type, it.x, it.z) }
        .map { candidate ->
            SeedAtlasMinecraftNearbyStructure(
                type = candidate.type,
                x = candidate.x,
                z = candidate.z,
                distance = hypot(
                    candidate.x - playerX,
                    candidate.z - playerZ,
                ),
                simplifiedChineseLabel = candidate.simplifiedChineseLabel,
                englishLabel = candidate.englishLabel,
            )
        }
        .filter { it.distance <= radius }
        .sortedBy { it.distance }
        .take(limit.coerceAtLeast(0))
}
