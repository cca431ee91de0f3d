/*
 * Queries community seeds for a world on the IO dispatcher, sends the active language tag as the
 * locale alongside the seed, edition and version, and converts the seeds array into a list.
 */
package com.elmeto.seedatlas.data

import com.elmeto.seedatlas.i18n.activeSeedAtlasLanguageTag

import java.net.URLEncoder

import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SeedAtlasApiClient.loadSeedsForWorld(
    seed: String,
    edition: String,
    version: String
): List<SeedAtlasCommunitySeed> = withContext(Dispatchers.IO) {
    // mapOf keeps insertion order, so the parameters appear in this order.
    val encodedQuery = mapOf(
        "seed" to seed,
        "edition" to edition,
        "version" to version,
        "locale" to activeSeedAtlasLanguageTag()
    ).entries.joinToString("&") { (key, value) ->
        "$key=${URLEncoder.encode(value, Charsets.UTF_8.name())}"
    }

    val payload = request("/seeds?$encodedQuery")
    payload.optJSONArray("seeds").toSeedList()
}
