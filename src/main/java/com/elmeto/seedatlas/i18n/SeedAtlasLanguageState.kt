/*
 * Pairs the stored language choice with the language it resolves to.
 */
package com.elmeto.seedatlas.i18n

data class SeedAtlasLanguageState(
    val preference: SeedAtlasLanguagePreference,
    val resolvedLanguage: SeedAtlasLanguage,
)
