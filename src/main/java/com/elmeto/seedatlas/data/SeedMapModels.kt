/*
 * Holds the fixed catalogs the seed map draws from: versions per edition, dimensions, heights,
 * structures, and biome names in English and Simplified Chinese. It also holds helpers that
 * filter, parse and format against these catalogs. availableSeedMapStructures narrows
 * SEED_MAP_STRUCTURES by a dimension value and a version's edition, and calls versionAtLeast for
 * Bedrock minimums. Seeds enter through parseMinecraftSeed (typed text) or randomMinecraftSeed,
 * and leave through seedMapShareUrl together with a SeedMapVersion and a dimension value.
 * biomeName reads the two biome maps, which share ids, and passes both strings to saText.
 */
package com.elmeto.seedatlas.data

import com.elmeto.seedatlas.i18n.saText
import kotlin.random.Random

/**
 * Each edition's versions are listed newest first, Java entries before Bedrock ones. Several
 * entries reuse a nativeValue, such as 29 for "26.2", "26.1.2" and Bedrock "26.30". Labels such as
 * "1.20" and "1.17" appear in both editions, so any lookup by label must also check edition.
 */
val SEED_MAP_VERSIONS = buildList {
    add(
        SeedMapVersion(
            label = "26.2",
            nativeValue = 29,
        ),
    )
    add(
        SeedMapVersion(
            label = "26.1.2",
            nativeValue = 29,
        ),
    )
    // Short single-line form of the same construction as above; the edition argument is left out
    // for the entries before the first explicit Bedrock one.
    add(SeedMapVersion(label = "1.21.11", nativeValue = 28))
    add(SeedMapVersion(label = "1.21.3", nativeValue = 27))
    add(SeedMapVersion(label = "1.21.1", nativeValue = 26))
    add(SeedMapVersion(label = "1.20", nativeValue = 25))
    add(SeedMapVersion(label = "1.19.4", nativeValue = 24))
    add(SeedMapVersion(label = "1.19.2", nativeValue = 23))
    add(SeedMapVersion(label = "1.18", nativeValue = 22))
    add(SeedMapVersion(label = "1.17", nativeValue = 21))
    add(SeedMapVersion(label = "1.16.5", nativeValue = 20))
    add(SeedMapVersion(label = "1.16.1", nativeValue = 19))
    add(SeedMapVersion(label = "1.15", nativeValue = 18))
    add(SeedMapVersion(label = "1.14", nativeValue = 17))
    add(SeedMapVersion(label = "1.13", nativeValue = 16))
    add(SeedMapVersion(label = "1.12", nativeValue = 15))
    add(SeedMapVersion(label = "1.11", nativeValue = 14))
    add(SeedMapVersion(label = "1.10", nativeValue = 13))
    add(SeedMapVersion(label = "1.9", nativeValue = 12))
    add(SeedMapVersion(label = "1.8", nativeValue = 11))
    add(SeedMapVersion(label = "1.7", nativeValue = 10))
    add(SeedMapVersion(label = "1.6", nativeValue = 9))
    add(SeedMapVersion(label = "1.5", nativeValue = 8))
    add(SeedMapVersion(label = "1.4", nativeValue = 7))
    add(SeedMapVersion(label = "1.3", nativeValue = 6))
    add(SeedMapVersion(label = "1.2", nativeValue = 5))
    add(SeedMapVersion(label = "1.1", nativeValue = 4))
    add(SeedMapVersion(label = "1.0", nativeValue = 3))
    add(SeedMapVersion(label = "Beta 1.8", nativeValue = 2))
    add(SeedMapVersion(label = "Beta 1.7", nativeValue = 1))
    // Bedrock labels stay purely numeric dotted strings, because versionAtLeast compares them
    // against structure bedrockMin values such as "1.18". Only the 1.17 and 1.16 entries pass a
    // bedrockBiomeVersion.
    add(SeedMapVersion(label = "26.30", edition = SeedMapEdition.Bedrock, nativeValue = 29))
    add(SeedMapVersion(label = "1.21", edition = SeedMapEdition.Bedrock, nativeValue = 28))
    add(SeedMapVersion(label = "1.20", edition = SeedMapEdition.Bedrock, nativeValue = 25))
    add(SeedMapVersion(label = "1.19", edition = SeedMapEdition.Bedrock, nativeValue = 24))
    add(SeedMapVersion(label = "1.18", edition = SeedMapEdition.Bedrock, nativeValue = 22))
    add(SeedMapVersion(label = "1.17", edition = SeedMapEdition.Bedrock, nativeValue = 21, bedrockBiomeVersion = 17))
    add(SeedMapVersion(label = "1.16", edition = SeedMapEdition.Bedrock, nativeValue = 20, bedrockBiomeVersion = 16))
}

/**
 * indexOfFirst yields -1 if no entry matches, so renaming the "26.2" label or moving it to another
 * edition silently breaks this default.
 */
val DEFAULT_SEED_MAP_VERSION_INDEX = SEED_MAP_VERSIONS.indexOfFirst {
    it.edition == SeedMapEdition.Java && it.label == "26.2"
}

/**
 * The value field is the dimension number used elsewhere: structure filtering compares against it,
 * and seedMapShareUrl writes it into the query string. The structures list uses the same 0, -1 and
 * 1.
 */
val SEED_MAP_DIMENSIONS = listOf(
    SeedMapDimension(value = 0, englishLabel = "Overworld", simplifiedChineseLabel = "主世界", imageAsset = "grass.png"),
    SeedMapDimension(value = -1, englishLabel = "Nether", simplifiedChineseLabel = "下界", imageAsset = "nether_bricks.png"),
    SeedMapDimension(value = 1, englishLabel = "The End", simplifiedChineseLabel = "末地", imageAsset = "endstone.png"),
)

/**
 * Ordered from highest to lowest Y, with each label repeating its value so the text stays in step
 * with the number.
 */
val SEED_MAP_HEIGHTS = listOf(
    SeedMapHeight(value = 320, englishLabel = "Build limit (Y=320)", simplifiedChineseLabel = "最高高度 (Y=320)"),
    SeedMapHeight(value = 192, englishLabel = "Cloud level (Y=192)", simplifiedChineseLabel = "云层高度 (Y=192)"),
    SeedMapHeight(value = 62, englishLabel = "Sea level (Y=62)", simplifiedChineseLabel = "海平面 (Y=62)"),
    SeedMapHeight(value = 0, englishLabel = "Deep underground (Y=0)", simplifiedChineseLabel = "深层地下 (Y=0)"),
    SeedMapHeight(value = -64, englishLabel = "Bedrock floor (Y=-64)", simplifiedChineseLabel = "基岩层 (Y=-64)"),
)

/**
 * The fifth argument is the dimension that availableSeedMapStructures compares, matching the
 * SEED_MAP_DIMENSIONS values. Buried Treasure passes java = false, so it only appears for Bedrock.
 * Shipwreck's bedrockMin = "1.18" hides it for Bedrock 1.17 and 1.16.
 */
val SEED_MAP_STRUCTURES = listOf(
    SeedMapStructure(1, "Desert Pyramid", "沙漠神殿", "temple.png", 0, bedrock = true),
    SeedMapStructure(2, "Jungle Temple", "丛林神庙", "jungle.png", 0, bedrock = true),
    SeedMapStructure(3, "Swamp Hut", "沼泽小屋", "hut.png", 0, bedrock = true),
    SeedMapStructure(4, "Igloo", "雪屋", "igloo.png", 0, bedrock = true),
    SeedMapStructure(5, "Village", "村庄", "village.png", 0, bedrock = true),
    SeedMapStructure(6, "Ocean Ruins", "海底废墟", "ocean.png", 0, bedrock = true),
    SeedMapStructure(7, "Shipwreck", "沉船", "wood.jpg", 0, bedrock = true, bedrockMin = "1.18"),
    SeedMapStructure(8, "Ocean Monument", "海底神殿", "guardian.png", 0, bedrock = true),
    SeedMapStructure(9, "Woodland Mansion", "林地府邸", "mansion.png", 0, bedrock = true),
    SeedMapStructure(10, "Pillager Outpost", "前哨站", "outpost.png", 0, bedrock = true),
    SeedMapStructure(11, "Ruined Portal", "废弃传送门", "portal.png", 0, bedrock = true),
    SeedMapStructure(12, "Buried Treasure", "埋藏的宝藏", "treasure.png", 0, java = false, bedrock = true),
    SeedMapStructure(13, "Ancient City", "远古城市", "ancient_city.png", 0),
    SeedMapStructure(18, "Nether Fortress", "下界要塞", "fortress.png", -1, bedrock = true),
    SeedMapStructure(19, "Bastion Remnant", "堡垒遗迹", "bastion.png", -1, bedrock = true),
    SeedMapStructure(20, "End City", "末地城", "end_city.png", 1),
    SeedMapStructure(21, "End Gateway", "末地折跃门", "end_gateway.png", 1),
    SeedMapStructure(23, "Trail Ruins", "古迹废墟", "ruin.png", 0),
    SeedMapStructure(24, "Trial Chambers", "试炼密室", "chamber.png", 0),
)

/**
 * linkedMapOf keeps insertion order, so iterating this map lists biomes in ascending id order as
 * written. The ids have gaps, for example 54 to 126 and 128, so biomeName must not assume a
 * contiguous range.
 */
val SEED_MAP_BIOMES = linkedMapOf(
    0 to "Ocean",
    1 to "Plains",
    2 to "Desert",
    3 to "Windswept Hills",
    4 to "Forest",
    5 to "Taiga",
    6 to "Swamp",
    7 to "River",
    8 to "Nether Wastes",
    9 to "The End",
    10 to "Frozen Ocean",
    11 to "Frozen River",
    12 to "Snowy Plains",
    13 to "Snowy Mountains",
    14 to "Mushroom Fields",
    15 to "Mushroom Field Shore",
    16 to "Beach",
    17 to "Desert Hills",
    18 to "Wooded Hills",
    19 to "Taiga Hills",
    20 to "Mountain Edge",
    21 to "Jungle",
    22 to "Jungle Hills",
    23 to "Sparse Jungle",
    24 to "Deep Ocean",
    25 to "Stony Shore",
    26 to "Snowy Beach",
    27 to "Birch Forest",
    28 to "Birch Forest Hills",
    29 to "Dark Forest",
    30 to "Snowy Taiga",
    31 to "Snowy Taiga Hills",
    32 to "Old Growth Pine Taiga",
    33 to "Giant Tree Taiga Hills",
    34 to "Windswept Forest",
    35 to "Savanna",
    36 to "Savanna Plateau",
    37 to "Badlands",
    38 to "Wooded Badlands",
    39 to "Badlands Plateau",
    40 to "Small End Islands",
    41 to "End Midlands",
    42 to "End Highlands",
    43 to "End Barrens",
    44 to "Warm Ocean",
    45 to "Lukewarm Ocean",
    46 to "Cold Ocean",
    47 to "Deep Warm Ocean",
    48 to "Deep Lukewarm Ocean",
    49 to "Deep Cold Ocean",
    50 to "Deep Frozen Ocean",
    51 to "Seasonal Forest",
    52 to "Rainforest",
    53 to "Shrubland",
    127 to "The Void",
    129 to "Sunflower Plains",
    130 to "Desert Lakes",
    131 to "Gravelly Mountains",
    132 to "Flower Forest",
    133 to "Taiga Mountains",
    134 to "Swamp Hills",
    140 to "Ice Spikes",
    149 to "Modified Jungle",
    151 to "Modified Jungle Edge",
    155 to "Tall Birch Forest",
    156 to "Tall Birch Hills",
    157 to "Dark Forest Hills",
    158 to "Snowy Taiga Mountains",
    160 to "Giant Spruce Taiga",
    161 to "Giant Spruce Taiga Hills",
    162 to "Gravelly Mountains+",
    163 to "Windswept Savanna",
    164 to "Shattered Savanna Plateau",
    165 to "Eroded Badlands",
    166 to "Modified Wooded Badlands Plateau",
    167 to "Modified Badlands Plateau",
    168 to "Bamboo Jungle",
    169 to "Bamboo Jungle Hills",
    170 to "Soul Sand Valley",
    171 to "Crimson Forest",
    172 to "Warped Forest",
    173 to "Basalt Deltas",
    174 to "Dripstone Caves",
    175 to "Lush Caves",
    177 to "Meadow",
    178 to "Grove",
    179 to "Snowy Slopes",
    180 to "Jagged Peaks",
    181 to "Frozen Peaks",
    182 to "Stony Peaks",
    183 to "Deep Dark",
    184 to "Mangrove Swamp",
    185 to "Cherry Grove",
    186 to "Pale Garden",
    187 to "Sulfur Caves",
)

/**
 * Keyed by the same ids as SEED_MAP_BIOMES. An id present there but missing here makes biomeName
 * pass the Chinese fallback "未知群系" alongside a real English name, without the id suffix.
 */
private val SEED_MAP_BIOMES_ZH_CN = mapOf(
    0 to "海洋",
    1 to "平原",
    2 to "沙漠",
    3 to "风袭丘陵",
    4 to "森林",
    5 to "针叶林",
    6 to "沼泽",
    7 to "河流",
    8 to "下界荒地",
    9 to "末地",
    10 to "冻洋",
    11 to "冻河",
    12 to "雪原",
    13 to "雪山",
    14 to "蘑菇岛",
    15 to "蘑菇岛海岸",
    16 to "沙滩",
    17 to "沙漠丘陵",
    18 to "繁茂丘陵",
    19 to "针叶林丘陵",
    20 to "山地边缘",
    21 to "丛林",
    22 to "丛林丘陵",
    23 to "稀疏丛林",
    24 to "深海",
    25 to "石岸",
    26 to "积雪沙滩",
    27 to "桦木森林",
    28 to "桦木森林丘陵",
    29 to "黑森林",
    30 to "积雪针叶林",
    31 to "积雪针叶林丘陵",
    32 to "巨型针叶林",
    33 to "巨型针叶林丘陵",
    34 to "风袭森林",
    35 to "热带草原",
    36 to "热带高原",
    37 to "恶地",
    38 to "疏林恶地",
    39 to "恶地高原",
    40 to "末地小型岛屿",
    41 to "末地内陆",
    42 to "末地高地",
    43 to "末地荒地",
    44 to "暖水海洋",
    45 to "温水海洋",
    46 to "冷水海洋",
    47 to "暖水深海",
    48 to "温水深海",
    49 to "冷水深海",
    50 to "冰冻深海",
    51 to "季节性森林",
    52 to "雨林",
    53 to "灌木丛林",
    127 to "虚空",
    129 to "向日葵平原",
    130 to "沙漠湖泊",
    131 to "风袭沙砾丘陵",
    132 to "繁花森林",
    133 to "针叶林山地",
    134 to "沼泽丘陵",
    140 to "冰刺之地",
    149 to "繁茂丛林",
    151 to "繁茂的丛林边缘",
    155 to "高大桦木森林",
    156 to "高大桦木丘陵",
    157 to "黑森林丘陵",
    158 to "积雪针叶林山地",
    160 to "巨型云杉针叶林",
    161 to "巨型云杉针叶林丘陵",
    162 to "沙砾山地+",
    163 to "风袭热带草原",
    164 to "破碎热带高原",
    165 to "风蚀恶地",
    166 to "繁茂恶地高原",
    167 to "恶地高原+",
    168 to "竹林",
    169 to "竹林丘陵",
    170 to "灵魂沙峡谷",
    171 to "绯红森林",
    172 to "诡异森林",
    173 to "玄武岩三角洲",
    174 to "溶洞",
    175 to "繁茂洞穴",
    177 to "草甸",
    178 to "雪林",
    179 to "积雪山坡",
    180 to "尖峻山峰",
    181 to "冰封山峰",
    182 to "裸岩山峰",
    183 to "深暗之域",
    184 to "红树林沼泽",
    185 to "樱花树林",
    186 to "苍白之园",
    187 to "硫黄洞穴",
)

/**
 * Keeps structures whose dimension equals the argument and whose edition flag allows the version.
 * Example: Bedrock "1.17" with dimension 0 drops Shipwreck, because versionAtLeast("1.17", "1.18")
 * is false.
 */
fun availableSeedMapStructures(
    version: SeedMapVersion,
    dimension: Int,
): List<SeedMapStructure> =
    SEED_MAP_STRUCTURES.filter { structure ->
        structure.dimension == dimension && when (version.edition) {
            SeedMapEdition.Java -> structure.java
            // A null bedrockMin means there is no lower bound, so only the bedrock flag decides.
            SeedMapEdition.Bedrock ->
                structure.bedrock && (structure.bedrockMin == null || versionAtLeast(version.label, structure.bedrockMin))
        }
    }

/**
 * Compares dotted numeric labels part by part, treating missing parts as 0. Example: "1.21"
 * against "1.21.0" pads to [1, 21, 0], finds no difference and returns true.
 */
fun versionAtLeast(current: String, minimum: String): Boolean {
    // Parts that are not integers are dropped rather than failing, so the list can be shorter than
    // the number of dot-separated pieces.
    val currentParts = current.split('.').mapNotNull { it.toIntOrNull() }
    val minimumParts = minimum.split('.').mapNotNull { it.toIntOrNull() }
    val count = maxOf(currentParts.size, minimumParts.size)
    repeat(count) { index ->
        val delta = currentParts.getOrElse(index) { 0 } - minimumParts.getOrElse(index) { 0 }
        // The first differing part decides. For "1.18" versus "1.17", index 0 gives 0 and index 1
        // gives 1, so the result is true.
        if (delta != 0) return delta > 0
    }
    // Equal versions count as at least the minimum.
    return true
}

/**
 * Returns null only for blank input; every other string becomes a seed.
 */
fun parseMinecraftSeed(raw: String): Long? {
    val input = raw.trim()
    if (input.isEmpty()) return null
    // Text that fits a Long is used as the number itself. Anything else, including digits that
    // overflow Long, is hashed. Example: "abc" gives ((97·31)+98)·31+99 = 96354.
    return input.toLongOrNull() ?: javaStringHash(input).toLong()
}

// Same result as java.lang.String.hashCode, used for text seeds.
fun javaStringHash(value: String): Int =
    value.fold(0) { hash, char -> 31 * hash + char.code }

/**
 * nextLong's upper bound is exclusive, so results span -4294967296 to 4294967296 inclusive.
 */
fun randomMinecraftSeed(): Long =
    Random.nextLong(-0x100000000L, 0x100000001L)

/**
 * Returns the localized name for known ids. Unknown ids get a fallback name followed by the id in
 * parentheses, e.g. 200 yields "Unknown biome (200)" when saText picks the English string.
 */
fun biomeName(id: Int): String {
    val english = SEED_MAP_BIOMES[id] ?: "Unknown biome"
    val localized = SEED_MAP_BIOMES_ZH_CN[id]
    // The suffix is decided only by SEED_MAP_BIOMES membership, not by whether a Chinese name
    // exists.
    return saText(english, localized ?: "未知群系") + if (id in SEED_MAP_BIOMES) "" else " ($id)"
}

/**
 * Puts the edition's queryValue, the raw version label and the seed in the path, with x, z and
 * dimension as query parameters. The defaults point at the origin of dimension 0. No part is
 * URL-encoded, so it relies on labels and numbers containing only path-safe characters.
 */
fun seedMapShareUrl(
    seed: Long,
    version: SeedMapVersion,
    dimension: Int = 0,
    x: Int = 0,
    z: Int = 0,
): String =
    "https://worldviewer.example/map/${version.edition.queryValue}/${version.label}/$seed?x=$x&z=$z&dimension=$dimension"
