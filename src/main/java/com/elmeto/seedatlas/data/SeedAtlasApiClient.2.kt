package com.elmeto.seedatlas.data

import com.elmeto.seedatlas.i18n.activeSeedAtlasLanguageTag
import org.json.JSONArray
import org.json.JSONObject

// API 基址在此统一定义。
private const val API_BASE_URL = "https://mapsite.example" + "/api/v1"
// 服务端返回相对路径时用它补成完整 URL。
private const val SITE_BASE_URL = "https://mapsite.example"
private const val SESSION_PREFERENCES = "seedatlas_api_session"
private const val SESSION_COOKIE_KEY = "session_cookie"
private const val CSRF_KEY = "csrf_token"

/**
 * 把 update API 的布尔判断折叠成 UI 需要的按钮动作。
 *
 * 只有 https:// 开头的下载链接才视为可打开。
 */
fun SeedAtlasAppUpdate.action(): SeedAtlasUpdateAction = when {
    !enabled -> SeedAtlasUpdateAction.Unavailable
    !updateAvailable -> SeedAtlasUpdateAction.UpToDate
    !downloadUrl.startsWith("https://") -> SeedAtlasUpdateAction.Unavailable
    else -> SeedAtlasUpdateAction.OpenDownloadPage
}


/** 把用户 JSON 转为 App 内部模型。 */
private fun JSONObject.toOnlineUser(): SeedAtlasOnlineUser {
    // Missing fields give 0, "" or false, except role, membershipSource and localePreference,
    // which use the defaults written here.
    return SeedAtlasOnlineUser(
        id = optLong("id"),
        username = optString("username"),
        email = optString("email"),
        displayName = optString("displayName"),
        role = optString("role", "member"),
        membershipSource = optString("membershipSource", "manual"),
        membershipStatus = optString("membershipStatus"),
        membershipExpiresAt = optString("membershipExpiresAt"),
        membershipLifetime = optBoolean("membershipLifetime"),
        localePreference = optString("localePreference", "browser"),
        createdAt = optString("createdAt")
    )
}

/** 把返回的 stats、投稿、标记和收藏映射成统一仪表盘数据。 */
private fun JSONObject.toDashboard(): SeedAtlasDashboard {
    // A missing stats object makes every count 0, and the dashboard is still built.
    val stats = optJSONObject("stats") ?: JSONObject()
    return SeedAtlasDashboard(
        stats = SeedAtlasDashboardStats(
            submissions = stats.optInt("submissions"),
            inReview = stats.optInt("inReview"),
            published = stats.optInt("published"),
            markers = stats.optInt("markers")
        ),
        seeds = optJSONArray("submissions").toSeedList(),
        markers = optJSONArray("markers").toMarkerList(),
        favorites = optJSONArray("favorites").toFavoriteList()
    )
}

/** 映射数组形式的投稿列表；跳过非对象内容，保留 API 返回的服务端排序。 */
private fun JSONArray?.toSeedList(): List<SeedAtlasCommunitySeed> =
    buildList {
        // A null or absent array gives an empty list rather than failing.
        if (this@toSeedList == null) return@buildList
        for (index in 0 until length()) {
            val item = optJSONObject(index) ?: continue
            add(
                SeedAtlasCommunitySeed(
                    id = item.optLong("id"),
                    seed = item.optString("seed"),
                    edition = item.optString("edition", "java"),
                    version = item.optString("version"),
                    x = item.optInt("x"),
                    z = item.optInt("z"),
                    title = item.optString("title"),
                    description = item.optString("description"),
                    screenshotUrl = item.optString("screenshotUrl").absoluteSeedAtlasUrl(),
                    submitterName = item.optString("submitterName"),
                    whyExplore = item.optString("whyExplore", item.optString("description")),
                    detailUrl = item.optString("detailUrl", "/seeds/${item.optLong("id")}")
                        .absoluteSeedAtlasUrl(),
                    status = item.optString("status", "approved"),
                    sourceType = item.optString("sourceType", "user"),
                    createdAt = item.optString("createdAt"),
                    approvedAt = item.optString("approvedAt")
                )
            )
        }
    }

// 只保留 productId 非空且类型为 subs / inapp 的方案。
private fun JSONArray?.toGooglePlayPlanList(): List<SeedAtlasGooglePlayPlan> =
    buildList {
        if (this@toGooglePlayPlanList == null) return@buildList
        for (index in 0 until length()) {
            val item = optJSONObject(index) ?: continue
            val productId = item.optString("productId")
            val productType = item.optString("productType")
            // Entries with a blank productId or a productType other than subs or inapp are
            // dropped.
            if (productId.isBlank() || productType !in setOf("subs", "inapp")) continue
            add(
                SeedAtlasGooglePlayPlan(
                    id = item.optLong("id"),
                    tier = item.optString("tier"),
                    billingPeriod = item.optString("billingPeriod"),
                    productId = productId,
                    basePlanId = item.optString("basePlanId"),
                    productType = productType,
                    referenceCurrency = item.optString("referenceCurrency"),
                    referenceUnitAmount = item.optInt("referenceUnitAmount")
                )
            )
        }
    }

/** 映射服务端已同步标记列表；空数组和非对象项会被跳过。 */
private fun JSONArray?.toMarkerList(): List<SeedAtlasSyncedMarker> =
    buildList {
        if (this@toMarkerList == null) return@buildList
        for (index in 0 until length()) {
            val item = optJSONObject(index) ?: continue
            add(item.toSyncedMarker())
        }
    }

/** 把生物群系诊断 JSON 数组转为附近生物群系信息。 */
private fun JSONArray?.toNearbyBiomes(): List<SeedAtlasNearbyBiome> =
    buildList {
        if (this@toNearbyBiomes == null) return@buildList
        for (index in 0 until length()) {
            val item = optJSONObject(index) ?: continue
            add(
                SeedAtlasNearbyBiome(
                    id = item.optInt("id"),
                    name = item.optJSONObject("name")
                        .localizedSeedDetailName(fallback = "Biome #${item.optInt("id")}"),
                    sampleCount = item.optInt("sample_count")
                )
            )
        }
    }

/** 把结构诊断 JSON 数组转为附近结构信息。 */
private fun JSONArray?.toNearbyStructures(): List<SeedAtlasNearbyStructure> =
    buildList {
        if (this@toNearbyStructures == null) return@buildList
        for (index in 0 until length()) {
            val item = optJSONObject(index) ?: continue
            add(
                SeedAtlasNearbyStructure(
                    type = item.optInt("type"),
                    name = item.optJSONObject("name").localizedSeedDetailName(fallback = "Structure"),
                    x = item.optInt("x"),
                    z = item.optInt("z"),
                    distance = item.optInt("distance")
                )
            )
        }
    }

// 先取当前语言，再回退到英文，最后使用 fallback。
private fun JSONObject?.localizedSeedDetailName(fallback: String): String {
    if (this == null) return fallback
    // The language tag is lowercased to match the JSON keys, so "en-US" is looked up as "en-us".
    val locale = activeSeedAtlasLanguageTag().lowercase()
    // optString returns "" for a missing key, so ifBlank moves on to the next fallback.
    val value = optString(locale).ifBlank { optString("en") }
    return value.ifBlank { fallback }
}

/** 解析单个已同步标记；缺少 `ownedByCurrentUser` 时视为当前用户所有。 */
private fun JSONObject.toSyncedMarker(): SeedAtlasSyncedMarker =
    SeedAtlasSyncedMarker(
        id = optLong("id"),
        clientId = optString("clientId"),
        seed = optString("seed"),
        edition = optString("edition", "java"),
        version = optString("version"),
        dimension = optInt("dimension"),
        x = optInt("x"),
        z = optInt("z"),
        label = optString("label"),
        icon = optString("icon", "explore"),
        createdAt = optString("createdAt"),
        updatedAt = optString("updatedAt"),
        authorDisplayName = optString("authorDisplayName"),
        shared = optBoolean("shared"),
        ownedByCurrentUser = optBoolean("ownedByCurrentUser", true)
    )

/** 映射服务端收藏列表；非对象项会被跳过。 */
private fun JSONArray?.toFavoriteList(): List<SeedAtlasSyncedFavorite> =
    buildList {
        if (this@toFavoriteList == null) return@buildList
        for (index in 0 until length()) {
            val item = optJSONObject(index) ?: continue
            add(item.toSyncedFavorite())
        }
    }

/** 解析单个已同步收藏；缺少 `ownedByCurrentUser` 时视为当前用户所有。 */
private fun JSONObject.toSyncedFavorite(): SeedAtlasSyncedFavorite =
    SeedAtlasSyncedFavorite(
        id = optLong("id"),
        clientId = optString("clientId"),
        seed = optString("seed"),
        edition = optString("edition", "java"),
        version = optString("version"),
        dimension = optInt("dimension"),
        authorDisplayName = optString("authorDisplayName"),
        shared = optBoolean("shared"),
        ownedByCurrentUser = optBoolean("ownedByCurrentUser", true)
    )

/** 映射后端返回的本地/云端状态；没有返回对象时使用默认值。 */
private fun JSONObject?.toMapLibrary(): SeedAtlasMapLibrary {
    // A null object yields the model defaults, and storage falls back to "local".
    if (this == null) return SeedAtlasMapLibrary()
    return SeedAtlasMapLibrary(
        storage = optString("storage", "local"),
        cloudEnabled = optBoolean("cloudEnabled"),
        sharingEnabled = optBoolean("sharingEnabled"),
        displayName = optString("displayName"),
        sharedViewingEnabled = optBoolean("sharedViewingEnabled")
    )
}

private fun String.absoluteSeedAtlasUrl(): String =
    when {
        startsWith("https://") -> this
        startsWith("/") -> "$SITE_BASE_URL$this"
        isBlank() -> ""
        else -> "$SITE_BASE_URL/${trimStart('/')}"
    }
