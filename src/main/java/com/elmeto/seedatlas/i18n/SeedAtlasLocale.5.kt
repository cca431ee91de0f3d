package com.elmeto.seedatlas.i18n

import android.app.Activity
import android.app.LocaleManager
import android.content.Context
import android.os.Build
import android.os.LocaleList
import java.util.Locale

// SeedAtlas locale handling: stores the active locale, restores and saves the chosen language, maps platform
// locales to languages, and looks up translated text. It also holds the Google Play billing strings.
private const val PREFS_NAME = "seed_atlas_language"
private const val KEY_SELECTED_LANGUAGE = "selected_language"
private const val KEY_LAST_PLATFORM_LANGUAGE = "last_platform_language"

/**
 * Written on initialization or a language change and read by the text helpers' default arguments
 * from any thread.
 */
@Volatile
private var activeSeedAtlasLocale: Locale = SeedAtlasLanguage.English.locale

fun initializeSeedAtlasLanguage(context: Context): SeedAtlasLanguageState {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    // Records whether the key exists at all, separate from whatever fromStorageValue returns for
    // null.
    val hadStoredSelection = prefs.contains(KEY_SELECTED_LANGUAGE)
    val storedPreference = SeedAtlasLanguagePreference.fromStorageValue(
        prefs.getString(KEY_SELECTED_LANGUAGE, null),
    )
    val preference = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        val systemManager = context.getSystemService(LocaleManager::class.java)
        val platformPreference = toLanguagePreference(systemManager.applicationLocales)
        val synchronizedPreference = resolveSeedAtlasLanguagePreference(
            storedPreference = storedPreference,
            hasStoredPreference = hadStoredSelection,
            platformPreference = platformPreference,
            lastPlatformStorageValue = prefs.getString(KEY_LAST_PLATFORM_LANGUAGE, null),
        )
        val synchronizedLocales = applicationLocales(synchronizedPreference)
        // The locale is only written back when it differs, so an already-synced launch makes no
        // platform locale write.
        if (systemManager.applicationLocales != synchronizedLocales) {
            systemManager.applicationLocales = synchronizedLocales
        }
        // Both keys get the same value so the next launch treats only a later platform-side edit
        // as a change.
        prefs.edit()
            .putString(KEY_SELECTED_LANGUAGE, synchronizedPreference.storageValue)
            .putString(KEY_LAST_PLATFORM_LANGUAGE, synchronizedPreference.storageValue)
            .apply()
        synchronizedPreference
    } else {
        storedPreference
    }
    val resolved = preference.resolve(systemLanguage(context))
    activeSeedAtlasLocale = resolved.locale
    return SeedAtlasLanguageState(preference = preference, resolvedLanguage = resolved)
}

fun setSeedAtlasLanguage(
    activity: Activity,
    preference: SeedAtlasLanguagePreference,
): SeedAtlasLanguageState {
    activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        .edit()
        .putString(KEY_SELECTED_LANGUAGE, preference.storageValue)
        .apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                putString(KEY_LAST_PLATFORM_LANGUAGE, preference.storageValue)
            } else {
                // Without a per-app platform locale there is nothing to sync, so the marker is
                // cleared; a later run on Android 13+ then never reads this as a platform change.
                remove(KEY_LAST_PLATFORM_LANGUAGE)
            }
        }
        .apply()

    val resolved = preference.resolve(systemLanguage(activity))
    activeSeedAtlasLocale = resolved.locale

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // Store the in-app choice as Android's per-application locale; older versions recreate the activity.
        activity.getSystemService(LocaleManager::class.java)
            .applicationLocales = applicationLocales(preference)
    } else {
        activity.recreate()
    }

    return SeedAtlasLanguageState(preference = preference, resolvedLanguage = resolved)
}

private fun applicationLocales(preference: SeedAtlasLanguagePreference): LocaleList {
    val language = preference.language ?: return LocaleList.getEmptyLocaleList()
    return LocaleList.forLanguageTags(language.languageTag) ?: LocaleList.getEmptyLocaleList()
}

private fun toLanguagePreference(locales: LocaleList): SeedAtlasLanguagePreference {
    // An empty per-app list means the app follows the device language.
    if (locales.isEmpty) return SeedAtlasLanguagePreference.FollowSystem
    val language = SeedAtlasLanguage.fromLocale(locales[0])
    // A locale whose language has no matching preference entry falls back to English.
    return SeedAtlasLanguagePreference.entries.firstOrNull { it.language == language }
        ?: SeedAtlasLanguagePreference.English
}

// The platform setting wins when it changed since the last sync, or when no local choice was stored yet.
internal fun resolveSeedAtlasLanguagePreference(
    storedPreference: SeedAtlasLanguagePreference,
    hasStoredPreference: Boolean,
    platformPreference: SeedAtlasLanguagePreference,
    lastPlatformStorageValue: String?,
): SeedAtlasLanguagePreference {
    // A null last-sync value never counts as a platform change. Example: last sync "ja" and
    // platform now maps to French means French replaces the stored choice.
    val platformChanged = lastPlatformStorageValue != null &&
        platformPreference.storageValue != lastPlatformStorageValue
    // On first run the platform's per-app locale seeds the choice unless it is FollowSystem, which
    // leaves the stored fallback in place.
    val missingLocalSelection = !hasStoredPreference &&
        platformPreference != SeedAtlasLanguagePreference.FollowSystem
    return if (platformChanged || missingLocalSelection) platformPreference else storedPreference
}

private fun systemLanguage(context: Context): SeedAtlasLanguage {
    return SeedAtlasLanguage.fromLocaleList(LocaleList.getDefault())
}

fun isSimplifiedChinese(locale: Locale = activeSeedAtlasLocale): Boolean {
    if (locale.language.lowercase(Locale.ROOT) != "zh") return false
    val script = locale.script.lowercase(Locale.ROOT)
    val region = locale.country.uppercase(Locale.ROOT)
    // Traditional markers win over simplified ones: zh-Hant-CN and zh-Hans-TW both return false.
    if (script == "hant" || region in setOf("TW", "HK", "MO")) return false
    // A bare "zh" counts as simplified, but zh with an unlisted region and no script (zh-US) does
    // not.
    return script == "hans" || region in setOf("CN", "SG", "MY") || script.isBlank()
}

fun saText(english: String, locale: Locale = activeSeedAtlasLocale): String =
    when (SeedAtlasLanguage.fromLocale(locale)) {
        // A phrase missing from a table is shown in English.
        SeedAtlasLanguage.SimplifiedChinese -> simplifiedChinese[english] ?: english
        SeedAtlasLanguage.Japanese -> japanese[english] ?: english
        SeedAtlasLanguage.French -> french[english] ?: english
        SeedAtlasLanguage.Spanish -> spanish[english] ?: english
        SeedAtlasLanguage.English -> english
    }

/**
 * The inline Chinese text replaces the map lookup only for simplified Chinese; every other
 * language still goes through the tables.
 */
fun saText(english: String, simplifiedChineseText: String): String =
    if (isSimplifiedChinese()) simplifiedChineseText else saText(english)

fun saFormat(
    english: String,
    simplifiedChineseText: String,
    vararg substitutions: Pair<String, Any>,
): String {
    var value = saText(english, simplifiedChineseText)
    // Placeholders are replaced one pair at a time, so ("n" to 5) turns "{n} left" into "5 left".
    // A replacement that contains "{b}" is itself rewritten by a later "b" pair.
    substitutions.forEach { (name, replacement) ->
        value = value.replace("{$name}", replacement.toString())
    }
    return value
}

fun activeSeedAtlasLanguageTag(): String =
    SeedAtlasLanguage.fromLocale(activeSeedAtlasLocale).languageTag

fun activeSeedAtlasLanguage(): SeedAtlasLanguage =
    SeedAtlasLanguage.fromLocale(activeSeedAtlasLocale)

internal fun hasSeedAtlasTranslation(english: String, language: SeedAtlasLanguage): Boolean =
    when (language) {
        SeedAtlasLanguage.SimplifiedChinese -> simplifiedChinese.containsKey(english)
        SeedAtlasLanguage.Japanese -> japanese.containsKey(english)
        SeedAtlasLanguage.French -> french.containsKey(english)
        SeedAtlasLanguage.Spanish -> spanish.containsKey(english)
        // English keys are the text itself, so English always has a translation.
        SeedAtlasLanguage.English -> true
    }

private fun googlePlaySimplifiedChinese() = mapOf(
    "Membership" to "会员方案",
    "View plans" to "查看方案",
    "No active membership" to "暂无生效会员",
    "Lifetime access" to "永久会员",
    "Active until {date}" to "有效期至 {date}",
    "Active" to "已生效",
    "Could not load membership plans." to "无法加载会员方案。",
    "SEEDATLAS MEMBERSHIP" to "SEEDATLAS 会员",
    "Keep every discovery with you" to "让每次探索都随身同步",
    "Choose a plan below. Google Play shows and charges your local price." to "在下方选择方案，Google Play 会显示并收取你所在地区的价格。",
    "Your active membership is billed on the website. Manage it at mapsite.example to avoid duplicate charges." to "你的当前会员由网页端计费，请前往 mapsite.example 管理，避免重复扣费。",
    "Plans are not available yet" to "方案暂不可用",
    "Check that this app was installed from Google Play and try again." to "请确认 App 由 Google Play 安装后重试。",
    "Manage Google Play subscriptions" to "管理 Google Play 订阅",
    "Could not open Google Play subscription management." to "无法打开 Google Play 订阅管理页面。",
    "Restore Google Play purchases" to "恢复 Google Play 购买",
    "Subscriptions renew automatically unless cancelled in Google Play. Google Play confirms the final price and billing period before payment." to "订阅会自动续费，除非你在 Google Play 中取消。付款前，Google Play 会确认最终价格与计费周期。",
    "Cloud markers and favorites" to "标记与收藏云端同步",
    "Invite up to 5 people to a shared space" to "最多邀请 5 人加入共享空间",
    "Everyone can view and contribute" to "成员都可查看并共同标记收藏",
    "Private to your account" to "仅自己可查看",
    "Available across your devices" to "可在不同设备间同步",
    "Unavailable" to "暂不可用",
    "Current membership level" to "当前会员等级",
    "Change plan" to "变更方案",
    "Choose" to "选择",
    "Free" to "免费版",
    "Weekly" to "按周",
    "Monthly" to "按月",
    "Yearly" to "按年",
    "Lifetime" to "永久",
    "Google Play checkout is not ready. Try again in a moment." to "Google Play 结算尚未就绪，请稍后重试。",
    "Google Play checkout was cancelled. No membership change was made." to "已取消 Google Play 结算，会员未发生变化。",
    "Google Play could not confirm this purchase. Try restoring purchases." to "Google Play 未能确认这笔购买，请尝试恢复购买。",
    "Google Play connection was interrupted." to "Google Play 连接已中断。",
    "No Google Play membership plans are available." to "当前没有可用的 Google Play 会员方案。",
    "Payment is pending in Google Play. Membership will update after payment completes." to "Google Play 付款正在处理中，完成后会员状态会自动更新。",
    "Google Play is still processing this purchase." to "Google Play 仍在处理这笔购买。",
    "Google Play purchase verification failed." to "Google Play 购买验证失败。",
    "Google Play Billing is unavailable on this device." to "此设备无法使用 Google Play 结算。",
    "Google Play is temporarily unavailable." to "Google Play 暂时不可用。",
    "Check your connection and try Google Play again." to "请检查网络连接后重试 Google Play。",
    "This Google Play product is not configured correctly." to "此 Google Play 商品配置不正确。",
    "Google Play could not start checkout." to "Google Play 无法发起结算。",
)
