/*
 * Tests language handling against Android's LocaleList and LocaleManager under Robolectric. It
 * covers choosing a language from a device list and how initializeSeedAtlasLanguage weighs a
 * stored choice against per-app and system locales. withDefaultLocales swaps the process-wide
 * default list for one block and always puts it back, so the next test does not inherit it.
 */
package com.elmeto.seedatlas.i18n

import android.app.Activity
import android.app.LocaleManager
import android.os.LocaleList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SeedAtlasLocaleTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun list(tags: String) = LocaleList.forLanguageTags(tags)

    private fun withDefaultLocales(tags: String, block: () -> Unit) {
        val previous = LocaleList.getDefault()
        LocaleList.setDefault(list(tags))
        try {
            block()
        } finally {
            // Restoring in finally keeps the default list intact even when an assertion inside the
            // block fails.
            LocaleList.setDefault(previous)
        }
    }

    @Test
    fun localeListTakesTheFirstSupportedLanguageOrARealEnglish() {
        // The list is walked in order: German is skipped and French is taken before Japanese.
        assertEquals(SeedAtlasLanguage.French, SeedAtlasLanguage.fromLocaleList(list("de-DE,fr-FR,ja")))
        // An English entry counts as supported, so the search stops there before reaching
        // Japanese.
        assertEquals(SeedAtlasLanguage.English, SeedAtlasLanguage.fromLocaleList(list("en-GB,ja")))
        // zh-TW is not Simplified, so it is skipped and zh-CN is taken.
        assertEquals(SeedAtlasLanguage.SimplifiedChinese, SeedAtlasLanguage.fromLocaleList(list("zh-TW,zh-CN")))
        assertEquals(SeedAtlasLanguage.English, SeedAtlasLanguage.fromLocaleList(list("de,it")))
        // With no supported entry, or an empty list, the result is English.
        assertEquals(SeedAtlasLanguage.English, SeedAtlasLanguage.fromLocaleList(LocaleList.getEmptyLocaleList()))
    }

    @Test
    fun aLanguageChangedInSystemSettingsReplacesTheStoredChoice() {
        // setSeedAtlasLanguage takes an activity, so a started Activity is built here.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        setSeedAtlasLanguage(activity, SeedAtlasLanguagePreference.Japanese)
        // The per-app locale is changed after the stored choice, as a change in system settings
        // would do.
        context.getSystemService(LocaleManager::class.java).applicationLocales = list("es-ES")
        // The platform value differs from what was last synced, so Spanish replaces the stored
        // Japanese.
        assertEquals(SeedAtlasLanguagePreference.Spanish, initializeSeedAtlasLanguage(context).preference)
        // Initialisation also makes Spanish the active language for the one-argument saText.
        assertEquals("Escanear QR del mapa", saText("Scan map QR code"))
        // Cleared per-app locales mean "follow the system", which resolves through the device list.
        context.getSystemService(LocaleManager::class.java).applicationLocales = LocaleList.getEmptyLocaleList()
        withDefaultLocales("de-DE,ja-JP") {
            assertEquals(
                SeedAtlasLanguageState(SeedAtlasLanguagePreference.FollowSystem, SeedAtlasLanguage.Japanese),
                initializeSeedAtlasLanguage(context),
            )
        }
    }

    @Test
    fun firstLaunchWithoutAnyChoiceFollowsTheSystem() {
        withDefaultLocales("fr-FR") {
            // With no stored choice and no per-app locale, the preference is FollowSystem and
            // French comes from the device list.
            assertEquals(
                SeedAtlasLanguageState(SeedAtlasLanguagePreference.FollowSystem, SeedAtlasLanguage.French),
                initializeSeedAtlasLanguage(context),
            )
        }
    }
}
