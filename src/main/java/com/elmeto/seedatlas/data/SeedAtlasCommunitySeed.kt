/*
 * Immutable record of one community seed: seed text, edition, version, x/z coordinates, display
 * text, status and timestamps, with the timestamps held as unparsed strings.
 */
package com.elmeto.seedatlas.data

data class SeedAtlasCommunitySeed(
    val id: Long,
    val seed: String,
    val edition: String,
    val version: String,
    val x: Int,
    val z: Int,
    val title: String,
    val description: String,
    val screenshotUrl: String,
    val submitterName: String,
    val whyExplore: String,
    val detailUrl: String,
    val status: String,
    val sourceType: String,
    val createdAt: String,
    val approvedAt: String,
)
