/*
 * Holds stateless helpers for the map overlays: projecting block coordinates to screen pixels,
 * shortening marker labels by code point, mapping icon ids to asset paths and translating the
 * default marker label. The private duration formatter names units in the language returned by
 * activeSeedAtlasLanguage, which it reads afresh on every call.
 */
package com.elmeto.seedatlas.ui.screen

import com.elmeto.seedatlas.i18n.SeedAtlasLanguage
import com.elmeto.seedatlas.i18n.activeSeedAtlasLanguage
import com.elmeto.seedatlas.i18n.saText
import kotlin.math.roundToInt

// Seed map navigation helpers: marker screen positions and labels, marker icon
// lookup and localized route duration text.

private val MAP_MARKER_ICON_IDS = setOf(
    "camp", "goal", "checkpoint", "supply", "explore", "danger", "route",
    "scenic", "resource", "fishing", "build", "farm", "rest", "return"
)

/**
 * The center block sits at the viewport middle. At 4 blocks per pixel, a marker 40 blocks east
 * sits 10 px right.
 */
fun seedMapMarkerScreenPosition(
    markerX: Int,
    markerZ: Int,
    centerX: Int,
    centerZ: Int,
    blocksPerPixel: Float,
    viewportWidth: Int,
    viewportHeight: Int,
): Pair<Float, Float> = Pair(
    viewportWidth / 2f + (markerX - centerX) / blocksPerPixel,
    viewportHeight / 2f + (markerZ - centerZ) / blocksPerPixel,
)

/**
 * Returns the trimmed text when it fits. Otherwise it keeps maxCharacters - 1 code points plus an
 * ellipsis, so the result has at most maxCharacters code points whenever maxCharacters is at least
 * 2. Blank input becomes an empty string when maxCharacters is zero or more.
 */
fun seedMapMarkerLabel(value: String, maxCharacters: Int): String {
    val trimmed = value.trim()
    // Counting code points keeps surrogate pairs such as emoji whole; with maxCharacters 5,
    // "Village outpost" becomes "Vill…".
    val codePoints = trimmed.codePoints().toArray()
    if (codePoints.size <= maxCharacters) return trimmed
    // When maxCharacters is 1 or less, one code point is still kept before the ellipsis.
    val visibleCount = (maxCharacters - 1).coerceAtLeast(1)
    // Character.toString(Int) rebuilds each code point, including those stored as surrogate pairs,
    // as its own string.
    return codePoints.take(visibleCount).joinToString("") { Character.toString(it) } + "…"
}

/**
 * A null or unlisted icon id falls back to the explore icon.
 */
internal fun markerIcon(icon: String?): String =
    if (icon in MAP_MARKER_ICON_IDS) "waypoints/$icon.svg"
    else "waypoints/explore.svg"

/**
 * Only this exact default label is translated; other labels pass unchanged.
 */
internal fun localizedMarkerLabel(label: String): String =
    if (label == "Saved place") saText("Saved place") else label

/**
 * Separate from the navigation card's private formatter of the same name; each is visible only in
 * its own file, and this one names every unit in the active language.
 */
private fun formatMapRouteDuration(seconds: Double): String {
    // Negative durations become 0. Seconds always show, and minutes show whenever hours do: 3605
    // gives "1 hr 0 min 5 sec".
    val totalSeconds = seconds.roundToInt().coerceAtLeast(0)
    val hours = totalSeconds / 3_600
    val minutes = totalSeconds % 3_600 / 60
    val remainder = totalSeconds % 60
    // The when has no else, so adding a SeedAtlasLanguage fails to compile until it gets a format
    // here.
    return when (activeSeedAtlasLanguage()) {
        // Chinese and Japanese attach units to the number without a space; in Chinese, 3605 gives
        // "1小时 0分 5秒".
        SeedAtlasLanguage.SimplifiedChinese ->
            listOfNotNull(if (hours > 0) "${hours}小时" else null, if (hours > 0 || minutes > 0) "${minutes}分" else null, "${remainder}秒")
                .joinToString(" ")
        SeedAtlasLanguage.Japanese ->
            listOfNotNull(if (hours > 0) "${hours}時間" else null, if (hours > 0 || minutes > 0) "${minutes}分" else null, "${remainder}秒")
                .joinToString(" ")
        // French and Spanish share one set of abbreviations: 65 gives "1 min 5 s".
        SeedAtlasLanguage.French, SeedAtlasLanguage.Spanish ->
            listOfNotNull(if (hours > 0) "$hours h" else null, if (hours > 0 || minutes > 0) "$minutes min" else null, "$remainder s")
                .joinToString(" ")
        SeedAtlasLanguage.English ->
            listOfNotNull(if (hours > 0) "$hours hr" else null, if (hours > 0 || minutes > 0) "$minutes min" else null, "$remainder sec")
                .joinToString(" ")
    }
}
