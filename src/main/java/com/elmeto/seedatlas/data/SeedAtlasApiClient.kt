/*
 * Wraps the SeedAtlas HTTPS JSON API for the app. Each public suspend method moves to the IO
 * dispatcher, builds a JSON body where needed and calls request. request adds headers, the stored
 * session cookie and, for calls with requiresCsrf, the stored CSRF token. request and parseSession
 * write the cookie and token back into one private SharedPreferences file, so a reply that carries
 * a csrf must arrive before any requiresCsrf call can succeed. Failures reach callers as
 * SeedAtlasApiException with a message and an HTTP status, or 0 for I/O errors. Top-level
 * extensions map replies into app models, filling in defaults for missing fields.
 */
package com.elmeto.seedatlas.data

import android.content.Context
import com.elmeto.seedatlas.i18n.activeSeedAtlasLanguageTag
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps no session in memory; cookie and token live only in preferences. Every instance opens the
 * same preferences name, so all clients built from any Context share one session.
 */
class SeedAtlasApiClient(context: Context) {
    /**
     * Taking applicationContext means the field never holds the Activity or other Context that was
     * passed in.
     */
    private val preferences = context.applicationContext.getSharedPreferences(SESSION_PREFERENCES, Context.MODE_PRIVATE)

    /**
     * Needs no CSRF token, and request stores any csrf in the reply, so this can run before the
     * CSRF-protected methods.
     */
    suspend fun session(): SeedAtlasSession = withContext(Dispatchers.IO) {
        parseSession(request("/session"))
    }

    suspend fun login(identifier: String, password: String): SeedAtlasSession = withContext(Dispatchers.IO) {
        val payload = JSONObject()
            .put("identifier", identifier)
            .put("password", password)
        // On success, request has already captured the Set-Cookie session cookie and any csrf
        // before parseSession builds the returned session.
        parseSession(request("/auth/login", method = "POST", body = payload))
    }

    suspend fun sendRegistrationCode(email: String, locale: String): String = withContext(Dispatchers.IO) {
        val payload = JSONObject()
            .put("email", email)
            .put("locale", locale)
        // Returns only the server's message text; optString gives an empty string when the field
        // is absent.
        request("/auth/register-code", method = "POST", body = payload).optString("message")
    }

    suspend fun register(
        username: String,
        email: String,
        verificationCode: String,
        password: String,
        passwordConfirmation: String
    ): SeedAtlasSession = withContext(Dispatchers.IO) {
        val payload = JSONObject()
            .put("username", username)
            .put("email", email)
            .put("verificationCode", verificationCode)
            .put("password", password)
            .put("passwordConfirmation", passwordConfirmation)
        parseSession(request("/auth/register", method = "POST", body = payload))
    }

    suspend fun logout() = withContext(Dispatchers.IO) {
        // The local cookie and token are cleared only after this POST succeeds. If it throws, the
        // stored session stays, unless the status was 401, which request clears itself.
        request("/auth/logout", method = "POST", body = JSONObject(), requiresCsrf = true)
        preferences.edit().remove(CSRF_KEY).remove(SESSION_COOKIE_KEY).apply()
    }

    suspend fun dashboard(): SeedAtlasSession = withContext(Dispatchers.IO) {
        // Parsed by the same session logic, so an ok reply with authenticated false yields a bare
        // session instead of an error.
        parseSession(request("/dashboard"))
    }

    suspend fun membershipStatus(): SeedAtlasOnlineUser = withContext(Dispatchers.IO) {
        // A successful reply without a user object is reported as an error with status 500 instead
        // of a blank user.
        request("/membership/status").optJSONObject("user")?.toOnlineUser()
            ?: throw SeedAtlasApiException("The server returned an invalid membership status.", 500)
    }

    suspend fun issueMinecraftPairingCode(): SeedAtlasMinecraftPairingCode = withContext(Dispatchers.IO) {
        val pairingCode = request("/minecraft/pairing-code", method = "POST", body = JSONObject(), requiresCsrf = true)
            .optJSONObject("pairingCode")
        // A null pairingCode object gives blank strings here, so the check below throws. Past the
        // check the object is non-null, and only expiresAt and expiresIn are optional, with
        // expiresIn defaulting to 600.
        val code = pairingCode?.optString("code").orEmpty()
        val command = pairingCode?.optString("command").orEmpty()
        if (code.isBlank() || command.isBlank()) {
            throw SeedAtlasApiException("The server returned an invalid pairing code.", 500)
        }
        SeedAtlasMinecraftPairingCode(
            code = code,
            command = command,
            expiresAt = pairingCode?.optString("expiresAt").orEmpty(),
            expiresIn = pairingCode?.optInt("expiresIn", 600) ?: 600
        )
    }

    suspend fun issueMinecraftRealtimeToken(): SeedAtlasMinecraftRealtimeToken = withContext(Dispatchers.IO) {
        val realtime = request(
            "/minecraft/realtime-token",
            method = "POST",
            body = JSONObject(),
            requiresCsrf = true
        ).optJSONObject("realtime")
        val token = realtime?.optString("token").orEmpty()
        val endpoint = realtime?.optString("endpoint").orEmpty()
        if (token.isBlank() || !endpoint.startsWith("wss://")) {
            throw SeedAtlasApiException("The server returned an invalid realtime token.", 500)
        }
        SeedAtlasMinecraftRealtimeToken(
            token = token,
            endpoint = endpoint,
            expiresAt = realtime?.optString("expiresAt").orEmpty(),
            expiresIn = realtime?.optInt("expiresIn", 120) ?: 120
        )
    }

    suspend fun googlePlayCatalog(): SeedAtlasGooglePlayCatalog = withContext(Dispatchers.IO) {
        // Plans pass through the filter in toGooglePlayPlanList; the account id string is copied
        // unchanged, and is empty when absent.
        val response = request("/billing/google-play/catalog")
        SeedAtlasGooglePlayCatalog(
            plans = response.optJSONArray("plans").toGooglePlayPlanList(),
            obfuscatedAccountId = response.optString("obfuscatedAccountId")
        )
    }

    suspend fun verifyGooglePlayPurchase(
        purchaseToken: String,
        productId: String,
        basePlanId: String,
        productType: String
    ): SeedAtlasGooglePlayPurchaseResult = withContext(Dispatchers.IO) {
        val payload = JSONObject()
            .put("purchaseToken", purchaseToken)
            .put("productId", productId)
            .put("basePlanId", basePlanId)
            .put("productType", productType)
        val response = request("/billing/google-play/verify", method = "POST", body = payload, requiresCsrf = true)
        // A missing purchase object gives a result with empty strings and false flags rather than
        // an error, so entitled reads false in that case.
        val purchase = response.optJSONObject("purchase") ?: JSONObject()
        SeedAtlasGooglePlayPurchaseResult(
            tier = purchase.optString("tier"),
            billingPeriod = purchase.optString("billingPeriod"),
            status = purchase.optString("status"),
            entitled = purchase.optBoolean("entitled"),
            acknowledged = purchase.optBoolean("acknowledged"),
            expiresAt = purchase.optString("expiresAt"),
            lifetime = purchase.optBoolean("lifetime"),
            message = response.optString("message")
        )
    }

    suspend fun appUpdate(channel: String, currentVersionCode: Int): SeedAtlasAppUpdate = withContext(Dispatchers.IO) {
        // Runs loadAppUpdate on the IO dispatcher and returns its result unchanged.
        loadAppUpdate(channel, currentVersionCode)
    }

    /**
     * Makes one blocking HTTPS call and returns the parsed body only when the status is 2xx and
     * the body has ok set to true. It must run off the main thread, which the suspend wrappers
     * ensure. baseUrl can be overridden to reach paths outside the versioned prefix.
     */
    internal fun request(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        requiresCsrf: Boolean = false,
        baseUrl: String = "https://service.example/api/v1"
    ): JSONObject {
        // baseUrl must be an https URL. Otherwise the cast throws before the try block, so the
        // exception is neither wrapped nor followed by disconnect.
        val connection = URL("$baseUrl$path").openConnection() as HttpsURLConnection
        try {
            connection.requestMethod = method
            // Timeouts are in milliseconds: 15 s to connect and 20 s per read. Either one expiring
            // raises SocketTimeoutException, an IOException, which is reported below with status
            // 0.
            connection.connectTimeout = 15_000
            connection.readTimeout = 20_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "SeedAtlasAndroid/1.4.0")
            // The language tag is read on every call, so a language change applies from the next
            // request onward.
            connection.setRequestProperty("Accept-Language", activeSeedAtlasLanguageTag())
            connection.setRequestProperty("X-SeedAtlas-Client", "android")
            // The stored value is a single name=value pair kept by saveSessionCookie, sent as-is.
            preferences.getString(SESSION_COOKIE_KEY, null)?.let { connection.setRequestProperty("Cookie", it) }
            if (requiresCsrf) {
                val csrf = preferences.getString(CSRF_KEY, null).orEmpty()
                // This check runs before any network I/O. A CSRF call with no stored token fails
                // locally with status 401 and does not reach the preference clearing below.
                if (csrf.isBlank()) throw SeedAtlasApiException("Your session expired. Sign in again.", 401)
                connection.setRequestProperty("X-CSRF-Token", csrf)
            }

            if (body != null) {
                // doOutput must be set before outputStream is requested, or the connection will
                // not accept a body; use closes the stream after writing.
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }

            // Reading responseCode completes the exchange. The cookie is saved right after, for
            // error statuses as well, so a 4xx reply can still refresh the stored session.
            val status = connection.responseCode
            saveSessionCookie(connection)
            // Error statuses carry their body on errorStream, which can be null when there is
            // none. responseText is then null, and the empty string fails to parse below.
            val responseText = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()
                ?.use { it.readText() }
            // Any body that is not a JSON object, empty included, throws. The message is "invalid
            // response" on 2xx and the generic unavailable text otherwise, and the real status is
            // kept either way.
            val payload = runCatching { JSONObject(responseText.orEmpty()) }
                .getOrElse {
                    throw SeedAtlasApiException(
                        if (status in 200..299) "The server returned an invalid response." else "SeedAtlas is temporarily unavailable.",
                        status
                    )
                }
            // A csrf field in any parsed body, even a failing one, replaces the stored token
            // before the status check.
            payload.optString("csrf").takeIf { it.isNotBlank() }?.let {
                preferences.edit().putString(CSRF_KEY, it).apply()
            }
            // A 2xx body without ok true still fails. For example, status 200 with ok false and
            // message "X" throws with message X and status 200.
            if (status !in 200..299 || !payload.optBoolean("ok", false)) {
                // Only 401 wipes the local cookie and token; any other error leaves the session in
                // place.
                if (status == 401) preferences.edit().remove(CSRF_KEY).remove(SESSION_COOKIE_KEY).apply()
                val message = payload.optString("message").ifBlank { "Request failed." }
                throw SeedAtlasApiException(message, status)
            }
            return payload
        } catch (error: SeedAtlasApiException) {
            // Caught before the IOException branch so these exceptions pass through with their own
            // message and status.
            throw error
        } catch (error: IOException) {
            // Network failures use status 0, which sets them apart from HTTP errors; the
            // underlying exception is not kept.
            throw SeedAtlasApiException("SeedAtlas is temporarily unavailable.", 0)
        } finally {
            // Runs after every outcome that got past the cast, so each connection opened here is
            // released.
            connection.disconnect()
        }
    }

    // Keeps only the site's session cookie from the Set-Cookie headers.
    private fun saveSessionCookie(connection: HttpURLConnection) {
        // Header names match case-insensitively. Each value is cut at the first ';' to drop its
        // attributes; for example "seedatlas_admin=abc; Path=/; HttpOnly" becomes
        // "seedatlas_admin=abc".
        val cookies = connection.headerFields.entries
            .firstOrNull { it.key.equals("Set-Cookie", ignoreCase = true) }
            ?.value
            .orEmpty()
            .mapNotNull { it.substringBefore(';').trim().takeIf(String::isNotBlank) }
        // Only the first cookie with this prefix is stored. Replies without it leave the saved
        // cookie untouched, and other cookies are never stored.
        cookies.firstOrNull { it.startsWith("seedatlas_admin=") }?.let {
            preferences.edit().putString(SESSION_COOKIE_KEY, it).apply()
        }
    }

    /**
     * Every caller passes a body from request, so the token is written a second time with the same
     * value; then the session is built from the body.
     */
    private fun parseSession(payload: JSONObject): SeedAtlasSession {
        payload.optString("csrf").takeIf { it.isNotBlank() }?.let {
            preferences.edit().putString(CSRF_KEY, it).apply()
        }
        // authenticated defaults to false when missing. That path passes only the flag and csrf,
        // so the other fields take the constructor defaults.
        if (!payload.optBoolean("authenticated")) return SeedAtlasSession(false, payload.optString("csrf"))
        // user and dashboard become null when their objects are absent. library always gets a
        // value because toMapLibrary accepts a null receiver.
        return SeedAtlasSession(
            authenticated = true,
            csrf = payload.optString("csrf"),
            user = payload.optJSONObject("user")?.toOnlineUser(),
            dashboard = payload.optJSONObject("dashboard")?.toDashboard(),
            library = payload.optJSONObject("library").toMapLibrary()
        )
    }

    suspend fun updateProfile(
        displayName: String,
        email: String,
        localePreference: String,
        newPassword: String,
        passwordConfirmation: String,
        locale: String
    ): SeedAtlasProfileUpdate = withContext(Dispatchers.IO) {
        val payload = JSONObject()
            .put("displayName", displayName)
            .put("email", email)
            .put("localePreference", localePreference)
            .put("newPassword", newPassword)
            .put("passwordConfirmation", passwordConfirmation)
            .put("locale", locale)
        // Every field is sent, empty password fields included.
        val response = request("/profile", method = "POST", body = payload, requiresCsrf = true)
        val requiresEmailVerification = response.optBoolean("requiresEmailVerification")
        // When verification is pending, no session is parsed and the result's session is null. Any
        // csrf in the body has still been stored by request.
        val session = if (requiresEmailVerification) null else parseSession(response)
        SeedAtlasProfileUpdate(session, requiresEmailVerification, response.optString("message"))
    }

    suspend fun deleteAccount(usernameConfirmation: String, locale: String): String = withContext(Dispatchers.IO) {
        val payload = JSONObject()
            .put("usernameConfirmation", usernameConfirmation)
            .put("locale", locale)
        val response = request("/profile", method = "DELETE", body = payload, requiresCsrf = true)
        // Local credentials are wiped only after the DELETE call succeeds.
        preferences.edit().remove(CSRF_KEY).remove(SESSION_COOKIE_KEY).apply()
        response.optString("message")
    }

    suspend fun seeds(page: Int = 1, perPage: Int = 20): SeedAtlasSeedPage = withContext(Dispatchers.IO) {
        // page and perPage are Ints, so putting them straight into the query string needs no
        // escaping.
        val response = request("/seeds?page=$page&perPage=$perPage")
        // Missing pagination falls back to the requested page and perPage, a total of 0 and
        // totalPages of 1.
        val pagination = response.optJSONObject("pagination") ?: JSONObject()
        SeedAtlasSeedPage(
            seeds = response.optJSONArray("seeds").toSeedList(),
            page = pagination.optInt("page", page),
            perPage = pagination.optInt("perPage", perPage),
            total = pagination.optInt("total"),
            totalPages = pagination.optInt("totalPages", 1)
        )
    }

    suspend fun seedsForWorld(seed: String, edition: String, version: String): List<SeedAtlasCommunitySeed> =
        withContext(Dispatchers.IO) {
            // Runs loadSeedsForWorld on the IO dispatcher.
            loadSeedsForWorld(seed, edition, version)
        }

    suspend fun seedDetails(id: Long): SeedAtlasSeedDetails = withContext(Dispatchers.IO) {
        // Overrides baseUrl with the host root, so this path sits outside the /api/v1 prefix the
        // other calls use; ok true is still required.
        val details = request("/api/seed-details/$id", baseUrl = "https://service.example")
        // Missing objects become empty ones, so the defaults apply: status pending, radius 500,
        // and recommendation status waiting_analysis.
        val analysis = details.optJSONObject("analysis") ?: JSONObject()
        val recommendation = details.optJSONObject("recommendation") ?: JSONObject()
        SeedAtlasSeedDetails(
            analysis = SeedAtlasSeedAnalysis(
                ready = analysis.optBoolean("ready"),
                status = analysis.optString("status", "pending"),
                error = analysis.optString("error"),
                radius = analysis.optInt("radius", 500),
                biomes = analysis.optJSONArray("biomes").toNearbyBiomes(),
                structures = analysis.optJSONArray("structures").toNearbyStructures(),
                analyzedAt = analysis.optString("analyzedAt")
            ),
            recommendation = SeedAtlasSeedRecommendation(
                status = recommendation.optString("status", "waiting_analysis"),
                text = recommendation.optString("text"),
                generatedAt = recommendation.optString("generatedAt")
            )
        )
    }

    suspend fun submitSeed(submission: SeedAtlasSubmissionRequest): String = withContext(Dispatchers.IO) {
        // Runs postSeedSubmission on the IO dispatcher and returns its string.
        postSeedSubmission(submission)
    }

    suspend fun deleteMarker(clientId: String): Boolean = withContext(Dispatchers.IO) {
        // Returns the server's deleted flag, which is false when absent, so a successful call can
        // still report false.
        request(
            "/markers",
            method = "DELETE",
            body = JSONObject().put("clientId", clientId),
            requiresCsrf = true
        ).optBoolean("deleted")
    }

    suspend fun markers(seed: String, edition: String, version: String, dimension: Int): List<SeedAtlasSyncedMarker> =
        withContext(Dispatchers.IO) {
            loadMarkers(seed, edition, version, dimension)
        }

    suspend fun saveMarker(marker: SeedAtlasMarkerRequest): SeedAtlasSyncedMarker = withContext(Dispatchers.IO) {
        // The marker is taken from the server's reply, not echoed from the request, and a reply
        // without one throws.
        request(
            "/markers",
            method = "POST",
            body = JSONObject()
                .put("clientId", marker.clientId)
                .put("seed", marker.seed)
                .put("edition", marker.edition)
                .put("version", marker.version)
                .put("dimension", marker.dimension)
                .put("x", marker.x)
                .put("z", marker.z)
                .put("label", marker.label)
                .put("icon", marker.icon),
            requiresCsrf = true
        ).optJSONObject("marker")?.toSyncedMarker()
            ?: throw SeedAtlasApiException("The server returned an invalid marker.", 500)
    }

    suspend fun favorites(): List<SeedAtlasSyncedFavorite> = withContext(Dispatchers.IO) {
        // A missing favorites array yields an empty list, and entries that are not objects are
        // skipped.
        request("/favorites").optJSONArray("favorites").toFavoriteList()
    }

    suspend fun saveFavorite(
        clientId: String,
        seed: String,
        edition: String,
        version: String,
        dimension: Int
    ): SeedAtlasSyncedFavorite = withContext(Dispatchers.IO) {
        // As with saveMarker, the stored favorite comes from the reply; a reply without one throws
        // with status 500.
        request(
            "/favorites",
            method = "POST",
            body = JSONObject()
                .put("clientId", clientId)
                .put("seed", seed)
                .put("edition", edition)
                .put("version", version)
                .put("dimension", dimension),
            requiresCsrf = true
        ).optJSONObject("favorite")?.toSyncedFavorite()
            ?: throw SeedAtlasApiException("The server returned an invalid favorite.", 500)
    }

    suspend fun deleteFavorite(clientId: String): Boolean = withContext(Dispatchers.IO) {
        // Like deleteMarker, returns false both for a missing flag and for an explicit false.
        request(
            "/favorites",
            method = "DELETE",
            body = JSONObject().put("clientId", clientId),
            requiresCsrf = true
        ).optBoolean("deleted")
    }
}

// 服务端返回相对路径时用它补成完整 URL。
private const val SITE_BASE_URL = "https://mapsite.example"
private const val SESSION_PREFERENCES = "seedatlas_api_session"
/**
 * Stores the one name=value cookie pair chosen by saveSessionCookie.
 */
private const val SESSION_COOKIE_KEY = "session_cookie"
private const val CSRF_KEY = "csrf_token"

/**
 * 把 update API 的布尔判断折叠成 UI 需要的按钮动作。
 *
 * 只有 https:// 开头的下载链接才视为可打开。
 */
fun SeedAtlasAppUpdate.action(): SeedAtlasUpdateAction = when {
    // The checks run in order. A disabled feed wins even when updateAvailable is true, and an
    // available update with a non-https link also gives Unavailable.
    !enabled -> SeedAtlasUpdateAction.Unavailable
    !updateAvailable -> SeedAtlasUpdateAction.UpToDate
    !downloadUrl.startsWith("https://") -> SeedAtlasUpdateAction.Unavailable
    else -> SeedAtlasUpdateAction.OpenDownloadPage
}


/** 把用户 JSON 转为 App 内部模型。 */
private fun JSONObject.toOnlineUser(): SeedAtlasOnlineUser {
    // Missing fields default to empty strings, 0 and false, except role member, membershipSource
    // manual and localePreference browser.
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
    // A missing stats object yields zero counts; missing arrays become empty lists through the
    // null-tolerant list mappers.
    val stats = optJSONObject("stats") ?: JSONObject()
    return SeedAtlasDashboard(
        stats = SeedAtlasDashboardStats(
            submissions = stats.optInt("submissions"),
            inReview = stats.optInt("inReview"),
            published = stats.optInt("published"),
            markers = stats.optInt("markers")
        ),
        submissions = optJSONArray("submissions").toSeedList(),
        markers = optJSONArray("markers").toMarkerList(),
        favorites = optJSONArray("favorites").toFavoriteList()
    )
}

/** 映射数组形式的投稿列表；跳过非对象内容，保留 API 返回的服务端排序。 */
internal fun JSONArray?.toSeedList(): List<SeedAtlasCommunitySeed> =
    buildList {
        // A null array gives an empty list from buildList, never null.
        if (this@toSeedList == null) return@buildList
        for (index in 0 until length()) {
            val item = optJSONObject(index) ?: continue
            // whyExplore falls back to description, and detailUrl falls back to /seeds/{id}. Both
            // URL fields then go through absoluteSeedAtlasUrl; for example, id 42 with no
            // detailUrl gives SITE_BASE_URL followed by /seeds/42.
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
            // Matching is exact, so an item with productType "sub" or "SUBS" is dropped, as is any
            // item with a blank productId.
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
internal fun JSONArray?.toMarkerList(): List<SeedAtlasSyncedMarker> =
    buildList {
        if (this@toMarkerList == null) return@buildList
        for (index in 0 until length()) {
            val item = optJSONObject(index) ?: continue
            // Each object goes through toSyncedMarker, so list entries and single saved markers
            // share the same defaults.
            add(item.toSyncedMarker())
        }
    }

/** 把生物群系诊断 JSON 数组转为附近生物群系信息。 */
private fun JSONArray?.toNearbyBiomes(): List<SeedAtlasNearbyBiome> =
    buildList {
        if (this@toNearbyBiomes == null) return@buildList
        for (index in 0 until length()) {
            val item = optJSONObject(index) ?: continue
            // With no name object, the fallback uses the numeric id, so id 7 gives "Biome #7". The
            // count is read from the snake_case sample_count key.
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
            // Unlike biomes, the fallback name is always the fixed word Structure, whatever the
            // type.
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
    // The tag is lowercased before lookup, so name keys must be lowercase. A tag such as zh-CN
    // looks up zh-cn, not zh, before falling back to en.
    val locale = activeSeedAtlasLanguageTag().lowercase()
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
    // A null object gives the no-argument defaults; an object without a storage key gets local.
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
