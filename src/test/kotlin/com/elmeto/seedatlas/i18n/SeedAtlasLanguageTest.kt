/*
 * Tests language rules that run on plain JVM locales: mapping a locale to a supported language,
 * the Simplified Chinese check, parsing stored preferences, resolving a preference against the
 * platform choice, and table lookup and placeholder formatting.
 */
package com.elmeto.seedatlas.i18n

import com.elmeto.seedatlas.i18n.SeedAtlasLanguagePreference.FollowSystem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Locale

/** Rules that need no Android; the active locale stays at its English start here. */
class SeedAtlasLanguageTest {
    private fun locale(tag: String) = Locale.forLanguageTag(tag)

    @Test
    fun localesMapByLanguageWithChineseLimitedToSimplified() {
        // Traditional Chinese (zh-TW) and unsupported German both fall back to English, while
        // regional French and Spanish map by language alone.
        val expected = mapOf(
            "zh-CN" to SeedAtlasLanguage.SimplifiedChinese,
            "zh-TW" to SeedAtlasLanguage.English,
            "ja-JP" to SeedAtlasLanguage.Japanese,
            "fr-CA" to SeedAtlasLanguage.French,
            "es-MX" to SeedAtlasLanguage.Spanish,
            "de-DE" to SeedAtlasLanguage.English,
        )
        // The tag is passed as the assertion message, so a failure names the locale that broke.
        expected.forEach { (tag, language) -> assertEquals(tag, language, SeedAtlasLanguage.fromLocale(locale(tag))) }
    }

    @Test
    fun simplifiedChineseNeedsHansOrAMainlandRegionOrNothingAndTraditionalMarkersWin() {
        // Plain "zh", the Hans script, or a CN, SG or MY region counts as Simplified; "ZH-cn"
        // passes because Locale.forLanguageTag normalises case.
        listOf("zh", "zh-Hans", "zh-CN", "zh-SG", "zh-MY", "zh-Hans-US", "ZH-cn").forEach {
            assertTrue(it, isSimplifiedChinese(locale(it)))
        }
        // The Hant script, or a TW, HK or MO region, overrides Hans or CN. Other regions such as
        // US, and non-Chinese languages, do not count.
        listOf("zh-Hant", "zh-Hant-CN", "zh-Hans-TW", "zh-HK", "zh-MO", "zh-US", "en-CN", "ja").forEach {
            assertFalse(it, isSimplifiedChinese(locale(it)))
        }
    }

    @Test
    fun storedValuesMatchIgnoringCaseAndAnythingElseFollowsTheSystem() {
        // The storage value is matched ignoring case.
        assertEquals(SeedAtlasLanguagePreference.SimplifiedChinese, SeedAtlasLanguagePreference.fromStorageValue("ZH-CN"))
        assertEquals(SeedAtlasLanguagePreference.English, SeedAtlasLanguagePreference.fromStorageValue("en"))
        // Null, empty, "system" and unknown tags all map to FollowSystem, so a bad stored value
        // never fails.
        listOf(null, "", "system", "de").forEach { assertEquals(FollowSystem, SeedAtlasLanguagePreference.fromStorageValue(it)) }
    }

    @Test
    fun fixedPreferencesWinAndFollowSystemTakesTheSystemLanguage() {
        // FollowSystem returns the system language passed in, and a fixed preference ignores it.
        assertEquals(SeedAtlasLanguage.French, FollowSystem.resolve(SeedAtlasLanguage.French))
        assertEquals(SeedAtlasLanguage.Japanese, SeedAtlasLanguagePreference.Japanese.resolve(SeedAtlasLanguage.French))
    }

    @Test
    fun platformChoiceWinsOnlyWhenChangedSinceLastSyncOrNothingWasStored() {
        val stored = SeedAtlasLanguagePreference.Japanese
        val platform = SeedAtlasLanguagePreference.French
        // The stored preference is fixed at Japanese; last is the platform tag recorded at the
        // last sync.
        fun resolve(hasStored: Boolean, platform: SeedAtlasLanguagePreference, last: String?) =
            resolveSeedAtlasLanguagePreference(stored, hasStored, platform, last)
        // The platform choice (French) differs from the last synced "ja", so the user changed it
        // since, and it wins.
        assertEquals(platform, resolve(true, platform, "ja"))
        // The platform matches the last sync, so nothing changed there and the stored choice
        // stays.
        assertEquals(stored, resolve(true, platform, "fr"))
        // With no sync record, an existing stored choice wins.
        assertEquals(stored, resolve(true, platform, null))
        // With nothing stored, the platform choice is taken.
        assertEquals(platform, resolve(false, platform, null))
        // A FollowSystem platform with nothing stored still returns the stored argument.
        assertEquals(stored, resolve(false, FollowSystem, null))
        // FollowSystem counts as a change from "ja", so it wins over the stored Japanese.
        assertEquals(FollowSystem, resolve(true, FollowSystem, "ja"))
    }

    @Test
    fun tableLookupFallsBackToEnglishText() {
        val key = "Scan map QR code"
        assertEquals("扫描地图二维码", saText(key, locale("zh-CN")))
        // German has no table, so the English key comes back unchanged.
        assertEquals(key, saText(key, locale("de")))
        assertEquals("No such phrase", saText("No such phrase", locale("fr")))
    }

    @Test
    fun formatReplacesEachPlaceholderInTurn() {
        // saFormat takes English and Chinese templates and, with the active locale English, fills
        // the English one, replacing {name} tokens.
        assertEquals("Active until May 1", saFormat("Active until {date}", "有效期至 {date}", "date" to "May 1"))
        assertEquals("5 of 7", saFormat("{n} of {total}", "{n} / {total}", "n" to 5, "total" to 7))
        // Pairs are applied in order, so "{a}" first becomes "x-{b}" and the next pair turns that
        // into "x-2".
        assertEquals("x-2", saFormat("{a}", "{a}", "a" to "x-{b}", "b" to 2))
        // The two-text form of saText picks the English text while the active language is English.
        assertEquals("English", saText("English", "中文"))
    }
}
