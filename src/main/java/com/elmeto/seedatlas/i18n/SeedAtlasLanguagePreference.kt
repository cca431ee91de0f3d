/*
 * Models the user's stored language choice: follow the system, or pin one supported language whose
 * tag doubles as its storage value. resolve turns a choice into a concrete language and consults
 * the system only for FollowSystem. fromStorageValue reads a saved value back.
 */
package com.elmeto.seedatlas.i18n

import java.util.Locale

enum class SeedAtlasLanguagePreference(
    val storageValue: String,
    val language: SeedAtlasLanguage?,
    val labelKey: String,
    val descriptionKey: String,
) {
    FollowSystem(
        storageValue = "system",
        language = null,
        labelKey = "Follow phone language",
        descriptionKey = "Use the language set by your phone. Unsupported languages use English.",
    ),
    English(
        storageValue = SeedAtlasLanguage.English.languageTag,
        language = SeedAtlasLanguage.English,
        labelKey = "English",
        descriptionKey = "Use English in SeedAtlas.",
    ),
    SimplifiedChinese(
        storageValue = SeedAtlasLanguage.SimplifiedChinese.languageTag,
        language = SeedAtlasLanguage.SimplifiedChinese,
        labelKey = "Simplified Chinese",
        descriptionKey = "Use Simplified Chinese in SeedAtlas.",
    ),
    Japanese(
        storageValue = SeedAtlasLanguage.Japanese.languageTag,
        language = SeedAtlasLanguage.Japanese,
        labelKey = "Japanese",
        descriptionKey = "Use Japanese in SeedAtlas.",
    ),
    French(
        storageValue = SeedAtlasLanguage.French.languageTag,
        language = SeedAtlasLanguage.French,
        labelKey = "French",
        descriptionKey = "Use French in SeedAtlas.",
    ),
    Spanish(
        storageValue = SeedAtlasLanguage.Spanish.languageTag,
        language = SeedAtlasLanguage.Spanish,
        labelKey = "Spanish",
        descriptionKey = "Use Spanish in SeedAtlas.",
    );

    fun resolve(systemLanguage: SeedAtlasLanguage): SeedAtlasLanguage {
        return language ?: systemLanguage
    }

    /**
     * Looks at one locale only. To honour a whole locale list, pass the result of fromLocaleList
     * to the other overload.
     */
    fun resolve(systemLocale: Locale = Locale.getDefault()): SeedAtlasLanguage {
        return language ?: SeedAtlasLanguage.fromLocale(systemLocale)
    }

    companion object {
        /**
         * Null or unrecognised stored values give FollowSystem, not English.
         */
        fun fromStorageValue(value: String?): SeedAtlasLanguagePreference {
            return entries.firstOrNull { it.storageValue.equals(value, ignoreCase = true) }
                ?: FollowSystem
        }
    }
}
