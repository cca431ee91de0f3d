/*
 * Loads the markers for one seed, edition, version and dimension by building an encoded query,
 * calling request on the IO dispatcher and converting the markers array to a list.
 */
package com.elmeto.seedatlas.data

import java.net.URLEncoder

import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SeedAtlasApiClient.loadMarkers(
    seed: String,
    edition: String,
    version: String,
    dimension: Int
): List<SeedAtlasSyncedMarker> = withContext(Dispatchers.IO) {
    // Only the values are URL-encoded, and the dimension is turned into text first.
    val encodedQuery = listOf(
        "seed" to seed,
        "edition" to edition,
        "version" to version,
        "dimension" to dimension.toString()
    ).joinToString("&") { (key, value) ->
        "$key=${URLEncoder.encode(value, Charsets.UTF_8.name())}"
    }
    val payload = request("/markers?$encodedQuery")
    payload.optJSONArray("markers").toMarkerList()
}
