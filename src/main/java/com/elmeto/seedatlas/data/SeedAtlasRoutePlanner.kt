/*
 * Plans routes between two map points and estimates how long each travel mode takes to cover them.
 * The straight-line planner builds three route variants whose lengths are stretched by fixed
 * factors. The terrain planner splits the trip into segments and fetches a biome and height grid
 * for each segment from SeedMapNative. It runs a weighted search per route profile on each grid,
 * then joins the segment paths profile by profile into whole-route variants with distance, climb,
 * slope and water figures. Travel estimates then divide each variant's distance by mode speeds,
 * with terrain-aware routes split between water and land speeds.
 */
package com.elmeto.seedatlas.data

import com.elmeto.seedatlas.i18n.saText
import java.util.PriorityQueue
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sign
import kotlin.math.sqrt

const val SEEDATLAS_TRANSPORT_REFERENCE =
    "Java 26.2 · Bedrock 1.26.30.5 · Mojang bedrock-samples 921fafb · unmodified base movement"

val SEEDATLAS_TRAVEL_MODES = listOf(
    SeedAtlasTravelMode("walk", "Walk", "步行", "player", 4.317),
    SeedAtlasTravelMode("sneak", "Sneak / crawl", "潜行 / 爬行", "player", 1.295),
    SeedAtlasTravelMode("sprint", "Sprint", "疾跑", "player", 5.612),
    SeedAtlasTravelMode("sprint-jump", "Sprint jump", "疾跑跳跃", "player", 7.127),
    SeedAtlasTravelMode("swim", "Swim", "游泳", "player", 2.2),
    SeedAtlasTravelMode("sprint-swim", "Sprint swim", "疾游", "player", 5.612),
    SeedAtlasTravelMode("creative-flight", "Creative flight", "创造模式飞行", "player", 10.92, true),
    SeedAtlasTravelMode("creative-flight-sprint", "Creative sprint flight", "创造模式疾飞", "player", 21.6, true),
    SeedAtlasTravelMode("horse", "Horse", "马", "mount", 9.49),
    SeedAtlasTravelMode("donkey-mule", "Donkey / mule", "驴 / 骡", "mount", 7.38),
    SeedAtlasTravelMode("skeleton-horse", "Skeleton horse", "骷髅马", "mount", 8.43),
    SeedAtlasTravelMode("zombie-horse", "Zombie horse", "僵尸马", "mount", 9.49),
    SeedAtlasTravelMode("camel", "Camel", "骆驼", "mount", 3.79),
    SeedAtlasTravelMode("camel-sprint", "Camel sprint", "骆驼疾跑", "mount", 8.01),
    SeedAtlasTravelMode("pig", "Pig", "猪", "mount", 2.37),
    SeedAtlasTravelMode("strider", "Strider", "炽足兽", "mount", 4.06),
    SeedAtlasTravelMode("minecart", "Minecart", "矿车", "vehicle", 8.0),
    SeedAtlasTravelMode("minecart-water", "Underwater minecart", "水中矿车", "vehicle", 4.0),
    SeedAtlasTravelMode("boat-water", "Boat / raft · water", "船 / 竹筏 · 水面", "vehicle", 8.0),
    SeedAtlasTravelMode("boat-land", "Boat / raft · land", "船 / 竹筏 · 陆地", "vehicle", 2.0),
    SeedAtlasTravelMode("boat-ice", "Boat / raft · ice", "船 / 竹筏 · 冰道", "vehicle", 40.0),
    SeedAtlasTravelMode("boat-blue-ice", "Boat / raft · blue ice", "船 / 竹筏 · 蓝冰", "vehicle", 72.73),
    SeedAtlasTravelMode("elytra", "Elytra flight", "鞘翅飞行", "air", 30.0, true)
)

// Biome ids treated as water when costing and classifying route cells.
internal val waterBiomes = setOf(0, 7, 10, 11, 24, 44, 45, 46, 47, 48, 49, 50)

/**
 * routeProfiles always returns three profiles, so this yields "direct", "practical" and "terrain"
 * in that order for any selection; the selection only changes the third profile's wording and
 * weights.
 */
fun seedAtlasTerrainProfiles(selectedModeIds: Collection<String>): List<String> =
    routeProfiles(selectedModeIds).map { it.id }

/**
 * Builds variants without terrain data, so it makes no native calls.
 */
fun seedAtlasRouteVariants(
    start: SeedAtlasRoutePoint,
    end: SeedAtlasRoutePoint,
    selectedModeIds: Collection<String> = setOf("walk", "sprint", "horse", "elytra")
): List<SeedAtlasRouteVariant> {
    val dx = end.x - start.x
    val dy = end.y - start.y
    val dz = end.z - start.z
    // North is -z: dx 0, dz -10 gives atan2(0, 10) = 0° (North), and dx 10, dz 0 gives 90° (East);
    // a zero horizontal offset has no bearing.
    val horizontal = hypot(dx, dz)
    val spatial = hypot(horizontal, dy)
    val bearing = if (horizontal == 0.0) null else normalizeBearing(Math.toDegrees(atan2(dx, -dz)))
    return routeProfiles(selectedModeIds).mapIndexed { index, profile ->
        val factor = listOf(1.0, 1.15, 1.3)[index]
        val offsetSign = listOf(0, 1, -1)[index]
        SeedAtlasRouteVariant(
            profile.id,
            profile.englishName,
            profile.chineseName,
            profile.englishDescription,
            profile.chineseDescription,
            profile.color,
            factor,
            horizontal * factor,
            spatial * factor,
            abs(dy),
            bearing,
            directionLabel(bearing),
            fallbackPath(start, end, factor, offsetSign)
        )
    }
}

/**
 * Each segment is routed on its own grid for every profile, giving a list of segments that each
 * hold one variant per profile; mergeTerrainSegments then joins them profile by profile.
 */
fun seedAtlasTerrainRouteVariants(
    start: SeedAtlasRoutePoint,
    end: SeedAtlasRoutePoint,
    seed: Long,
    version: SeedMapVersion,
    dimension: Int,
    yHeight: Int,
    selectedModeIds: Collection<String>
): List<SeedAtlasRouteVariant> {
    // One segment per 1200 horizontal blocks, rounded up and kept to 1..48. For example, 3000
    // blocks gives ceil(2.5) = 3 segments, while 100000 blocks would give 84 and is capped at 48,
    // so very long segments get large grids.
    val segmentCount = ceil(hypot(end.x - start.x, end.z - start.z) / 1200.0).toInt().coerceIn(1, 48)
    val profiles = routeProfiles(selectedModeIds)
    val grouped = (0 until segmentCount).map { index ->
        val segmentStart = interpolate(start, end, index.toDouble() / segmentCount)
        val segmentEnd = interpolate(start, end, (index + 1).toDouble() / segmentCount)
        // The margin in 4-block cells is 14% of the segment's length in cells, kept to 24..64. A
        // 1200-block segment spans 300 cells, so the margin is 42. A 100-block segment gives
        // ceil(3.5) = 4, which is raised to 24.
        val overlap = ceil(hypot(segmentEnd.x - segmentStart.x, segmentEnd.z - segmentStart.z) / 4.0 * 0.14).toInt().coerceIn(24, 64)
        // Grid coordinates are block coordinates divided by 4. The bounding box of the segment is
        // padded by the margin on every side, so the search can leave the straight line.
        val gridStartX = floor(min(segmentStart.x, segmentEnd.x) / 4.0).toInt() - overlap
        val gridEndX = ceil(max(segmentStart.x, segmentEnd.x) / 4.0).toInt() + overlap
        val gridStartZ = floor(min(segmentStart.z, segmentEnd.z) / 4.0).toInt() - overlap
        val gridEndZ = ceil(max(segmentStart.z, segmentEnd.z) / 4.0).toInt() + overlap
        val gridWidth = gridEndX - gridStartX + 1
        val gridHeight = gridEndZ - gridStartZ + 1
        val count = gridWidth * gridHeight
        val heights: FloatArray
        val biomes: IntArray
        if (dimension == 0 && version.supportsRelief) {
            // Relief output holds heights followed by biome ids.
            val relief = SeedMapNative.nativeGenerateRelief(
                version.nativeValue, seed, gridStartX, gridStartZ, gridWidth, gridHeight
            )
            // Fails with IllegalStateException if the native call returns an array of any other
            // length, before anything is sliced.
            check(relief.size == count * 2)
            heights = relief.copyOfRange(0, count)
            // Even with relief data, a Bedrock version that has a Bedrock biome version takes its
            // biome ids from a separate native call rather than from the relief array.
            biomes = if (version.edition == SeedMapEdition.Bedrock && version.bedrockBiomeVersion != null) {
                SeedMapNative.nativeGenerateBedrockBiomes(
                    version.bedrockBiomeVersion, seed, gridStartX, gridStartZ, gridWidth, gridHeight, dimension, yHeight
                )
            } else {
                // The biome half of the relief array holds ids as floats, so they are rounded back
                // to ints.
                IntArray(count) { relief[count + it].roundToInt() }
            }
        } else {
            biomes = if (version.edition == SeedMapEdition.Bedrock && version.bedrockBiomeVersion != null) {
                SeedMapNative.nativeGenerateBedrockBiomes(
                    version.bedrockBiomeVersion, seed, gridStartX, gridStartZ, gridWidth, gridHeight, dimension, yHeight
                )
            } else {
                SeedMapNative.nativeGenerateBiomes(
                    version.nativeValue, seed, gridStartX, gridStartZ, gridWidth, gridHeight, dimension, yHeight
                )
            }
            // Without relief every cell gets the same height, the average of the segment's
            // endpoint heights, so slope and cliff costs are zero and only land or water weighting
            // shapes the route.
            val height = ((segmentStart.y + segmentEnd.y) / 2.0).toFloat()
            heights = FloatArray(count) { height }
        }
        routeTerrainGrid(
            TerrainGrid(gridStartX, gridStartZ, gridWidth, gridHeight, heights, biomes, segmentStart, segmentEnd),
            profiles
        )
    }
    // The native grid size is width times height per segment, so the segment count and margin
    // bound the memory used per call.
    return mergeTerrainSegments(grouped, start, end)
}

fun seedAtlasTravelEstimates(
    route: SeedAtlasRouteVariant,
    modes: Collection<SeedAtlasTravelMode>
): List<SeedAtlasTravelEstimate> = modes.map { mode ->
    val distance = if (mode.usesSpatialDistance) {
        if (route.terrainAware) {
            val dx = route.path.last().x - route.path.first().x
            val dz = route.path.last().z - route.path.first().z
            hypot(hypot(dx, dz), route.verticalBlocks)
        } else {
            route.spatialBlocks
        }
    } else if (route.terrainAware) {
        route.spatialBlocks
    } else {
        route.horizontalBlocks
    }
    // Minecart and boat-on-land or ice modes skip the water split, as do all spatial-distance
    // modes. These are timed as plain distance over speed.
    val seconds = if (route.terrainAware && !mode.usesSpatialDistance &&
        mode.id !in setOf("minecart", "minecart-water", "boat-land", "boat-ice", "boat-blue-ice")) {
        // Split the distance into water and land parts travelled at different speeds.
        val waterDistance = route.waterShare.coerceIn(0.0, 1.0) * distance
        val landDistance = distance - waterDistance
        var landSpeed = mode.blocksPerSecond
        // Water speed is the shared sprint speed for the three sprint modes and 2.2 for all
        // others. Only boat-water uses its own speed on water, and it is held to 2.0 on land.
        var waterSpeed = if (mode.id in setOf("sprint", "sprint-jump", "sprint-swim")) 5.612 else 2.2
        if (mode.id == "swim") landSpeed = 4.317
        if (mode.id == "sprint-swim") landSpeed = 5.612
        if (mode.id == "boat-water") {
            waterSpeed = mode.blocksPerSecond
            landSpeed = 2.0
        }
        waterDistance / waterSpeed + landDistance / landSpeed
    } else {
        distance / mode.blocksPerSecond
    }
    SeedAtlasTravelEstimate(mode, seconds)
}.sortedBy { it.seconds }

private fun routeProfiles(selectedModeIds: Collection<String>): List<RouteProfile> {
    // Choosing any aquatic mode swaps the third profile from land-preferring weights to
    // water-preferring weights under the same id and color.
    val aquaticModeSelected = selectedModeIds.any { it in setOf("swim", "sprint-swim", "boat-water") }
    return listOf(
        RouteProfile(
            "direct", "Fast route", "快速路线",
            "Balance distance and terrain", "兼顾距离与地形",
            0xFFC9E45A, 0.42, 18.0, 2.1, 1.0
        ),
        RouteProfile(
            "practical", "Gentle route", "平缓路线",
            "Reduce climbs and steep slopes", "减少爬升与陡坡",
            0xFF63C7FF, 1.65, 46.0, 2.4, 1.0
        ),
        if (aquaticModeSelected) {
            RouteProfile(
                "terrain", "Prefer waterways", "水路优先",
                "Prefer rivers and oceans", "优先河流与海洋",
                0xFFF1A66F, 0.75, 28.0, 0.52, 1.9
            )
        } else {
            RouteProfile(
                "terrain", "Avoid water", "避水路线",
                "Prefer continuous land", "优先连续陆地",
                0xFFF1A66F, 0.85, 30.0, 5.2, 1.0
            )
        }
    )
}

/**
 * Start and end are snapped to the nearest grid cell and clamped inside the grid, so endpoints on
 * the grid edge still get valid indexes.
 */
private fun routeTerrainGrid(grid: TerrainGrid, profiles: List<RouteProfile>): List<SeedAtlasRouteVariant> {
    val startIndex = ((grid.start.x / 4.0 - grid.startX).roundToInt().coerceIn(0, grid.width - 1)) +
        (grid.start.z / 4.0 - grid.startZ).roundToInt().coerceIn(0, grid.height - 1) * grid.width
    val endX = (grid.end.x / 4.0 - grid.startX).roundToInt().coerceIn(0, grid.width - 1)
    val endZ = (grid.end.z / 4.0 - grid.startZ).roundToInt().coerceIn(0, grid.height - 1)
    val endIndex = endX + endZ * grid.width
    // Eight neighbours, so the path may move diagonally; a diagonal step costs 4·√2 ≈ 5.66 blocks
    // of horizontal distance.
    val neighbors = listOf(-1 to -1, 0 to -1, 1 to -1, -1 to 0, 1 to 0, -1 to 1, 0 to 1, 1 to 1)
    return profiles.map { profile ->
        // A* search over the biome grid, weighted by the profile's terrain costs.
        val costs = DoubleArray(grid.width * grid.height) { Double.POSITIVE_INFINITY }
        val cameFrom = IntArray(grid.width * grid.height) { -1 }
        val visited = BooleanArray(grid.width * grid.height)
        val queue = PriorityQueue<QueueNode>()
        costs[startIndex] = 0.0
        queue.add(QueueNode(startIndex, 0.0))
        while (queue.isNotEmpty()) {
            val node = queue.remove()
            // A cell can be queued several times with different priorities; stale copies are
            // skipped once the cell has been settled.
            if (visited[node.index]) continue
            // The search stops as soon as the end cell is taken from the queue, so its cost and
            // cameFrom chain are final.
            if (node.index == endIndex) break
            visited[node.index] = true
            val x = node.index % grid.width
            val z = node.index / grid.width
            // Non-finite heights fall back to the segment start height. A neighbour's missing
            // height falls back to the current cell's height, which makes its slope 0.
            val currentHeight = grid.heights[node.index].finiteOr(grid.start.y)
            for ((dx, dz) in neighbors) {
                val nextX = x + dx
                val nextZ = z + dz
                if (nextX !in 0 until grid.width || nextZ !in 0 until grid.height) continue
                val next = nextX + nextZ * grid.width
                if (visited[next]) continue
                val horizontal = 4.0 * hypot(dx.toDouble(), dz.toDouble())
                val height = grid.heights[next].finiteOr(currentHeight)
                val slope = abs(height - currentHeight)
                val terrain = if (grid.biomes[next] in waterBiomes) {
                    profile.waterMultiplier
                } else {
                    profile.landMultiplier
                }
                // Height changes up to 2.5 blocks cost only the linear slope term. Above that the
                // excess is squared: a 4-block step adds 1.5² = 2.25 times the cliff weight.
                val climbOverage = max(0.0, slope - 2.5)
                val cost = horizontal * terrain + slope * profile.slopeWeight + climbOverage * climbOverage * profile.cliffWeight
                val candidate = costs[node.index] + cost
                if (candidate < costs[next]) {
                    costs[next] = candidate
                    cameFrom[next] = node.index
                    // Heuristic: scaled straight-line distance to the end cell.
                    val remainingDx = (endX - nextX).toDouble()
                    val remainingDz = (endZ - nextZ).toDouble()
                    // The queue priority adds 1.8 per remaining cell (4 blocks × 0.45) to the cost
                    // so far, steering expansion toward the end cell.
                    queue.add(QueueNode(next, candidate + hypot(remainingDx, remainingDz) * 4.0 * 0.45))
                }
            }
        }
        // If the end was never reached the route becomes a straight two-cell line. If start and
        // end share a cell the chain is just that one index.
        val routeIndexes = if (cameFrom[endIndex] < 0 && endIndex != startIndex) {
            listOf(startIndex, endIndex)
        } else {
            buildList {
                var index = endIndex
                // The chain ends at the start cell, whose cameFrom stays -1, so the walk stops
                // there; reversing gives start-to-end order.
                while (index >= 0) {
                    add(index)
                    index = cameFrom[index]
                }
                reverse()
            }
        }
        val points = routeIndexes.map { index ->
            val x = index % grid.width
            val z = index / grid.width
            SeedAtlasRoutePoint(
                (grid.startX + x) * 4.0,
                grid.heights[index].finiteOr(grid.start.y),
                (grid.startZ + z) * 4.0,
                grid.biomes[index] in waterBiomes
            )
        }.toMutableList()
        // The snapped end cells are replaced by the exact segment endpoints horizontally, keeping
        // the grid heights. With a single point, the second assignment overwrites the first with
        // the end position.
        points[0] = points.first().copy(x = grid.start.x, z = grid.start.z)
        points[points.lastIndex] = points.last().copy(x = grid.end.x, z = grid.end.z)
        variantFromPoints(profile, grid.start, grid.end, points)
    }
}

private fun mergeTerrainSegments(
    groups: List<List<SeedAtlasRouteVariant>>,
    start: SeedAtlasRoutePoint,
    end: SeedAtlasRoutePoint
): List<SeedAtlasRouteVariant> {
    // Every group holds one variant per profile in the same order, so the first group's indexes
    // select the same profile across all segments.
    val indexes = groups.first().indices
    return indexes.map { index ->
        val points = buildList {
            groups.forEachIndexed { groupIndex, group ->
                if (groupIndex == 0) addAll(group[index].terrainPoints) else addAll(group[index].terrainPoints.drop(1))
            }
        }
        val profileId = groups.first()[index].id
        // The base profile is looked up by id. The names, descriptions and color are then copied
        // from the segment results, so the third profile keeps its aquatic or land wording.
        val profile = routeProfiles(emptySet()).first { it.id == profileId }.copy(
            englishName = groups.first()[index].englishName,
            chineseName = groups.first()[index].chineseName,
            englishDescription = groups.first()[index].englishDescription,
            chineseDescription = groups.first()[index].chineseDescription,
            color = groups.first()[index].color
        )
        variantFromPoints(profile, start, end, points)
    }
}

private fun variantFromPoints(
    profile: RouteProfile,
    start: SeedAtlasRoutePoint,
    end: SeedAtlasRoutePoint,
    rawPoints: List<SeedAtlasRoutePoint>
): SeedAtlasRouteVariant {
    val metrics = terrainMetrics(rawPoints)
    val direct = hypot(end.x - start.x, end.z - start.z)
    val bearing = if (direct == 0.0) null else normalizeBearing(Math.toDegrees(atan2(end.x - start.x, -(end.z - start.z))))
    return SeedAtlasRouteVariant(
        profile.id,
        profile.englishName,
        profile.chineseName,
        profile.englishDescription,
        profile.chineseDescription,
        profile.color,
        if (direct == 0.0) 1.0 else metrics.horizontal / direct,
        metrics.horizontal,
        metrics.spatial,
        abs(end.y - start.y),
        bearing,
        directionLabel(bearing),
        simplifyTerrainPoints(rawPoints),
        rawPoints,
        metrics.elevationGain,
        metrics.maxSlope,
        metrics.waterShare,
        terrainAware = true
    )
}

private fun terrainMetrics(points: List<SeedAtlasRoutePoint>): RouteMetrics {
    var horizontal = 0.0
    var spatial = 0.0
    var gain = 0.0
    var slope = 0.0
    var water = 0.0
    // A step counts as water if either end lies in a water biome. Slope is rise over run and is
    // only taken for steps with horizontal length, which avoids dividing by zero.
    points.zipWithNext().forEach { (first, second) ->
        val segment = hypot(second.x - first.x, second.z - first.z)
        val height = second.y - first.y
        horizontal += segment
        spatial += hypot(segment, height)
        if (height > 0.0) gain += height
        if (second.water || first.water) water += segment
        if (segment > 0.0) slope = max(slope, abs(height) / segment)
    }
    return RouteMetrics(
        horizontal = horizontal,
        spatial = spatial,
        elevationGain = gain,
        maxSlope = slope,
        waterShare = if (horizontal == 0.0) 0.0 else water / horizontal
    )
}

private fun simplifyTerrainPoints(points: List<SeedAtlasRoutePoint>): List<SeedAtlasRoutePoint> {
    // Always keeps the first and last points. An inner point is kept when the sign of its x/z step
    // changes, when either neighbouring height change exceeds 2.5, or on every 12th index, so long
    // straight runs still keep periodic points.
    if (points.size <= 2) return points
    val result = mutableListOf(points.first())
    for (index in 1 until points.lastIndex) {
        val previous = points[index - 1]
        val current = points[index]
        val next = points[index + 1]
        val firstDirection = sign(current.x - previous.x) to sign(current.z - previous.z)
        val secondDirection = sign(next.x - current.x) to sign(next.z - current.z)
        val elevationChange = abs(next.y - current.y) > 2.5 || abs(current.y - previous.y) > 2.5
        if (firstDirection != secondDirection || elevationChange || index % 12 == 0) result.add(current)
    }
    result.add(points.last())
    return result
}

private fun fallbackPath(
    start: SeedAtlasRoutePoint,
    end: SeedAtlasRoutePoint,
    factor: Double,
    offsetSign: Int
): List<SeedAtlasRoutePoint> {
    val dx = end.x - start.x
    val dz = end.z - start.z
    val distance = hypot(dx, dz)
    if (distance == 0.0 || offsetSign == 0) return listOf(start, end)
    // The bulge puts the midpoint sideways so that the two legs total factor × distance. For
    // factor 1.15 and distance 100, the bulge is 50·√0.3225 ≈ 28.4 and each leg is hypot(50, 28.4)
    // ≈ 57.5, giving 115 in total.
    val routeBulge = distance * 0.5 * sqrt(factor * factor - 1.0) * offsetSign
    return listOf(
        start,
        SeedAtlasRoutePoint(
            (start.x + end.x) / 2.0 + -dz / distance * routeBulge,
            (start.y + end.y) / 2.0,
            (start.z + end.z) / 2.0 + dx / distance * routeBulge
        ),
        end
    )
}

/**
 * Linear blend: ratio 0 gives start and ratio 1 gives end; the water flag is left at its default.
 */
private fun interpolate(start: SeedAtlasRoutePoint, end: SeedAtlasRoutePoint, ratio: Double) =
    SeedAtlasRoutePoint(
        start.x + (end.x - start.x) * ratio,
        start.y + (end.y - start.y) * ratio,
        start.z + (end.z - start.z) * ratio
    )

private fun Float.finiteOr(fallback: Double): Double = if (isFinite()) toDouble() else fallback

private fun directionLabel(bearing: Double?): String {
    if (bearing == null) return saText("Same horizontal position", "同一水平位置")
    val englishDirections = listOf(
        "North", "North-northeast", "Northeast", "East-northeast",
        "East", "East-southeast", "Southeast", "South-southeast",
        "South", "South-southwest", "Southwest", "West-southwest",
        "West", "West-northwest", "Northwest", "North-northwest"
    )
    val chineseDirections = listOf(
        "北", "北偏东北", "东北", "东偏东北",
        "东", "东偏东南", "东南", "南偏东南",
        "南", "南偏西南", "西南", "西偏西南",
        "西", "西偏西北", "西北", "北偏西北"
    )
    // Sixteen 22.5° sectors centred on each direction. For example, 350° / 22.5 ≈ 15.56 rounds to
    // 16, and 16 % 16 = 0 gives North.
    val index = (normalizeBearing(bearing) / 22.5).roundToInt() % 16
    return saText(englishDirections[index], chineseDirections[index])
}

/**
 * Maps any angle into [0, 360); for example, -90 becomes (-90 + 360) % 360 = 270.
 */
private fun normalizeBearing(value: Double): Double = ((value % 360.0) + 360.0) % 360.0
