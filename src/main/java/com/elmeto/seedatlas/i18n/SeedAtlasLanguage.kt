/*
 * Maps language tags, single locales and ordered locale lists onto one of five supported app
 * languages, falling back to English when nothing matches. fromLocaleList checks list entries in
 * order and passes each one to fromLocale.
 */
package com.elmeto.seedatlas.i18n

import android.os.LocaleList
import java.util.Locale

enum class SeedAtlasLanguage(
    val languageTag: String,
    val locale: Locale,
) {
    English("en", Locale.US),
    SimplifiedChinese("zh-CN", Locale.SIMPLIFIED_CHINESE),
    Japanese("ja", Locale.JAPANESE),
    French("fr", Locale.FRENCH),
    Spanish("es", Locale.forLanguageTag("es"));

    companion object {
        fun fromLanguageTag(value: String?): SeedAtlasLanguage {
            // The whole tag must match, ignoring case, so "zh" alone does not match "zh-CN".
            return entries.firstOrNull { it.languageTag.equals(value, ignoreCase = true) }
                ?: English
        }

        fun fromLocale(locale: Locale): SeedAtlasLanguage {
            return when {
                isSimplifiedChinese(locale) -> SimplifiedChinese
                locale.language.equals("ja", ignoreCase = true) -> Japanese
                locale.language.equals("fr", ignoreCase = true) -> French
                locale.language.equals("es", ignoreCase = true) -> Spanish
                else -> English
            }
        }

        fun fromLocaleList(locales: LocaleList): SeedAtlasLanguage {
            for (index in 0 until locales.size()) {
                val locale = locales[index]!!
                val language = fromLocale(locale)
                // English counts only when the locale really is English, because fromLocale also
                // returns English as a fallback. For [de, fr], German yields English and is
                // skipped, so French is returned.
                if (language != English || locale.language.equals("en", ignoreCase = true)) {
                    return language
                }
            }
            return English
        }
    }
}
