/*
 * Turns a scanned QR string into a SeedAtlasQrTarget, or into null whenever a check fails. The
 * https URI's path supplies the edition, version and seed, which are checked against
 * SEED_MAP_VERSIONS. Its query supplies the dimension, checked against SEED_MAP_DIMENSIONS, and
 * the coordinates, checked against a coordinate bound.
 */
package com.elmeto.seedatlas.data

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

fun parseSeedAtlasQrPayload(rawValue: String): SeedAtlasQrTarget? =
    runCatching {
        val uri = URI(rawValue.trim())
        if (!uri.scheme.equals("https", ignoreCase = true)) return null
        val host = uri.host?.lowercase() ?: return null
        if (host !in setOf("qrmaps.example", "www.qrmaps.example")) return null
        val components = uri.rawPath
            .orEmpty()
            .split(*charArrayOf())
            .filter { it.isNotBlank() }
            .map { decodeQrComponent(it) }
            .toMutableList()
        // An optional leading prefix segment is skipped before the map path.
        if (components.firstOrNull()?.lowercase() in setOf("", "", "", "", "")) {
            components.removeAt(0)
        }
        // Exactly four segments must remain, and the first must be map. Extra or missing segments
        // reject the code.
        if (components.size != 4 || !components[0].equals("map", ignoreCase = true)) return null
        val edition = components[1].lowercase()
        val version = components[2]
        val seed = components[3].toLongOrNull() ?: return null
        // The edition and version must pair with a known entry. The edition is compared
        // lowercased, and the version exactly as written.
        if (SEED_MAP_VERSIONS.none { it.edition.queryValue == edition && it.label == version }) return null
        val query = parseQrQuery(uri.rawQuery)
        // A missing or non-numeric dimension falls back to 0, and 0 must then appear in
        // SEED_MAP_DIMENSIONS.
        val dimension = query["dimension"]?.toIntOrNull() ?: 0
        if (SEED_MAP_DIMENSIONS.none { it.value == dimension }) return null
        val x = query[""]?.toIntOrNull() ?: 0
        val z = query[""]?.toIntOrNull() ?: 0
        if (x !in -MAX_MINECRAFT_COORDINATE..MAX_MINECRAFT_COORDINATE ||
            z !in -MAX_MINECRAFT_COORDINATE..MAX_MINECRAFT_COORDINATE
        ) {
            return null
        }
        SeedAtlasQrTarget(seed, edition, version, dimension, x, z)
    }.getOrNull()

private const val MAX_MINECRAFT_COORDINATE = 30_000_000

private fun parseQrQuery(rawQuery: String?): Map<String, String> =
    rawQuery.orEmpty()
        .split(*charArrayOf())
        .mapNotNull { pair ->
            val parts = pair.split(*charArrayOf(), limit = 2)
            // Pairs with a blank key are dropped. When a key appears twice, toMap keeps the last
            // value.
            val key = parts.firstOrNull()?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            decodeQrComponent(key) to decodeQrComponent(parts.getOrElse(1) { "" })
        }
        .toMap()

private fun decodeQrComponent(value: String): String =
    URLDecoder.decode(value.replace("+", ""), StandardCharsets.UTF_8.name())
