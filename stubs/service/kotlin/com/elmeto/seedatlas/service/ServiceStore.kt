/*
 * Every endpoint is an extension on ServiceCall, so it reads the call's body and query and may
 * replace its session, and handle only maps the route to one of them, with any refuse() unwinding
 * to the dispatcher. Accounts, markers, favorites and submissions all take their ids from one
 * counter starting at 1000, and seedDetails looks seeds up by that id. Markers and favorites are
 * created or updated by the owner's clientId. Submissions are stored as pending and nothing here
 * approves them, so the public seed lists show only the seeds from seeds.json. Registration codes,
 * email links and pairing codes are used up on success. The expiry of pairing codes (600 s) and
 * live-link tokens (120 s) is checked when one is looked up, and sessions do not expire. Password
 * hashes are SHA-256 of "id:password". seedDetails seeds its Random from the seed text and spot
 * alone, so the same seed and spot give the same analysis on every call.
 */
package com.elmeto.seedatlas.service

import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.Random
import kotlin.math.hypot
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/** A registered user of the service stand-in (see SeedAtlasService). */
internal class ServiceAccount(
    val id: Long,
    val username: String,
    var email: String,
    var displayName: String,
    var passwordHash: String,
    var localePreference: String,
    val createdAt: String,
)

/** A stored record (marker, favorite or community seed) and the account it belongs to (0: nobody). */
private class Owned(val owner: Long, val json: JSONObject)

/**
 * The web service stand-in's state and endpoints (see SeedAtlasService): accounts with mailed
 * registration codes, sessions with CSRF tokens, each user's markers, favorites and library
 * settings, the community seed library with submissions in review, app updates, game pairing
 * codes and live-link tokens (ServiceRealtime checks them) and billing. Everything lives in memory;
 * the seed list, update channels, billing catalog and the names used by the seed analysis come
 * from the data files in stubs/service/data.
 */
internal class ServiceStore(private val mailbox: File) {
    private val random = SecureRandom()
    private var nextId = 1000L
    private val accounts = mutableListOf<ServiceAccount>()
    private val sessions = mutableMapOf<String, ServiceSession>()
    private val registrationCodes = mutableMapOf<String, String>()
    private val emailChanges = mutableMapOf<String, Pair<ServiceAccount, String>>()
    private val markers = mutableListOf<Owned>()
    private val favorites = mutableListOf<Owned>()
    private val seeds = data("seeds.json").getJSONArray("seeds").objects()
        .map { Owned(0, it.put("status", "approved").put("sourceType", "curated").put("whyExplore", it.optString("description"))) }
        .toMutableList()
    private val screenshots = mutableMapOf<String, ByteArray>()
    private val updateChannels = data("app-update.json")
    private val billingPlans = data("billing-catalog.json").getJSONArray("plans")
    private val nearby = data("nearby.json")
    private val realtimeTokens = mutableMapOf<String, Pair<Long, Instant>>()
    private val pairingCodes = mutableMapOf<String, Pair<Long, Instant>>()

    /** Replaces the release published on an update channel; returns the one it replaced. */
    fun publishRelease(channel: String, release: JSONObject): JSONObject? =
        updateChannels.optJSONObject(channel).also { updateChannels.put(channel, release) }

    /** The account a live-link token was issued to, until the token expires. */
    fun realtimeOwner(token: String): Long? = realtimeTokens[token]?.takeIf { it.second > Instant.now() }?.first

    /** The account that issued a pairing code, which pairing uses up, until the code expires. */
    fun pair(code: String): Long? = pairingCodes.remove(code)?.takeIf { it.second > Instant.now() }?.first

    /** The session behind a cookie value, or a new signed-out one. */
    fun session(cookie: String?): ServiceSession = sessions[cookie] ?: open(null)

    /** The bytes of an uploaded screenshot at [path], if it names one. */
    fun screenshot(path: String): ByteArray? = screenshots[path]

    /** Answers one call; a [Refusal] becomes an `"ok": false` reply. */
    fun handle(call: ServiceCall): JSONObject = with(call) {
        when (route) {
            "GET /api/v1/session" -> sessionPayload()
            "GET /api/v1/dashboard" -> signedIn().let { sessionPayload() }
            "POST /api/v1/auth/register-code" -> sendRegistrationCode()
            "POST /api/v1/auth/register" -> register()
            "POST /api/v1/auth/login" -> login()
            "POST /api/v1/auth/logout" -> logout()
            "POST /api/v1/profile" -> updateProfile()
            "DELETE /api/v1/profile" -> deleteAccount()
            "GET /api/v1/profile/verify-email" -> confirmEmail()
            "GET /api/v1/membership/status" -> JSONObject().put("user", signedIn().json())
            "GET /api/v1/markers" -> signedIn().let { me ->
                JSONObject().put("markers", JSONArray(markers.mine(me).filter { it.json.isInWorld(call) }.map { it.out(me) }))
            }
            "POST /api/v1/markers" -> JSONObject().put("marker", save(markers, MARKER_FIELDS))
            "DELETE /api/v1/markers" -> JSONObject().put("deleted", delete(markers))
            "GET /api/v1/favorites" -> signedIn().let { me ->
                JSONObject().put("favorites", JSONArray(favorites.mine(me).map { it.out(me) }))
            }
            "POST /api/v1/favorites" -> JSONObject().put("favorite", save(favorites, FAVORITE_FIELDS))
            "DELETE /api/v1/favorites" -> JSONObject().put("deleted", delete(favorites))
            "GET /api/v1/seeds" -> if (query("seed").isEmpty()) seedPage() else seedsForWorld()
            "POST /api/v1/seeds" -> submitSeed()
            "GET /api/v1/app-update" -> appUpdate()
            "POST /api/v1/minecraft/pairing-code" -> pairingCode()
            "POST /api/v1/minecraft/realtime-token" -> realtimeToken()
            "GET /api/v1/billing/google-play/catalog" -> signedIn().let { me ->
                JSONObject().put("plans", billingPlans).put("obfuscatedAccountId", sha256("account:${me.id}"))
            }
            "POST /api/v1/billing/google-play/verify" -> verifyPurchase()
            else -> if (route.startsWith("GET /api/seed-details/")) seedDetails(route.substringAfterLast('/')) else refuse(404, "Not found.")
        }
    }

    private fun open(account: ServiceAccount?): ServiceSession =
        ServiceSession(token(), token(), account).also { sessions[it.id] = it }

    private fun token(): String = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    // A new cookie and CSRF token on every sign-in and sign-out.
    private fun ServiceCall.switchSession(account: ServiceAccount?) {
        sessions.remove(session.id)
        session = open(account)
    }

    private fun ServiceCall.signedIn(csrf: Boolean = false): ServiceAccount {
        if (csrf) checkCsrf()
        return session.account ?: refuse(401, "Sign in to continue.")
    }

    private fun ServiceCall.checkCsrf() {
        if (csrfHeader != session.csrf) refuse(401, "Your session expired. Sign in again.")
    }

    private fun ServiceCall.sessionPayload(): JSONObject {
        val payload = JSONObject().put("authenticated", session.account != null).put("csrf", session.csrf)
        val me = session.account ?: return payload
        val submissions = seeds.mine(me).sortedByDescending { it.json.optLong("id") }
        val stats = JSONObject()
            .put("submissions", submissions.size)
            .put("inReview", submissions.count { it.json.optString("status") == "pending" })
            .put("published", submissions.count { it.json.optString("status") == "approved" })
            .put("markers", markers.mine(me).size)
        val dashboard = JSONObject()
            .put("stats", stats)
            .put("submissions", JSONArray(submissions.map { it.json }))
            .put("markers", JSONArray(markers.mine(me).sortedByDescending { it.json.optString("updatedAt") }.take(20).map { it.out(me) }))
            .put("favorites", JSONArray(favorites.mine(me).map { it.out(me) }))
        return payload.put("user", me.json()).put("dashboard", dashboard).put("library", me.library())
    }

    private fun ServiceAccount.json(): JSONObject = JSONObject()
        .put("id", id)
        .put("username", username)
        .put("email", email)
        .put("displayName", displayName)
        .put("role", "member")
        // Nothing here grants a membership (see verifyPurchase()), so no account has one.
        .put("membershipSource", "")
        .put("membershipStatus", "none")
        .put("membershipExpiresAt", "")
        .put("membershipLifetime", false)
        .put("localePreference", localePreference)
        .put("createdAt", createdAt)

    // Every account keeps its map library in the cloud, private to itself.
    private fun ServiceAccount.library(): JSONObject = JSONObject()
        .put("storage", "cloud")
        .put("cloudEnabled", true)
        .put("sharingEnabled", false)
        .put("sharedViewingEnabled", false)
        .put("displayName", displayName)

    private fun ServiceCall.sendRegistrationCode(): JSONObject {
        val email = validEmail()
        if (accounts.any { it.email == email }) refuse(422, "This email is already registered.")
        val code = "%06d".format(random.nextInt(1_000_000))
        registrationCodes[email] = code
        mail(email, "Your SeedAtlas registration code is $code")
        return message("We sent a 6-digit code to $email.")
    }

    private fun ServiceCall.register(): JSONObject {
        val username = body.optString("username").trim()
        if (!USERNAME.matches(username)) refuse(422, "Usernames have 3 to 32 letters, digits or underscores.")
        val email = validEmail()
        val code = registrationCodes[email]
        if (code == null || code != body.optString("verificationCode").trim()) refuse(422, "The verification code is wrong.")
        val password = validPassword("password", "passwordConfirmation")
            ?: refuse(422, "Use at least 10 characters for the password.")
        if (accounts.any { it.username.equals(username, ignoreCase = true) || it.email == email }) {
            refuse(422, "This username or email is already registered.")
        }
        registrationCodes.remove(email)
        val id = nextId++
        val account = ServiceAccount(id, username, email, username, sha256("$id:$password"), "browser", now())
        accounts += account
        switchSession(account)
        return sessionPayload()
    }

    private fun ServiceCall.login(): JSONObject {
        val identifier = body.optString("identifier").trim()
        val account = accounts.firstOrNull { it.username.equals(identifier, ignoreCase = true) || it.email.equals(identifier, ignoreCase = true) }
        if (account == null || account.passwordHash != sha256("${account.id}:${body.optString("password")}")) {
            refuse(422, "The username, email or password is wrong.")
        }
        switchSession(account)
        return sessionPayload()
    }

    private fun ServiceCall.logout(): JSONObject {
        checkCsrf()
        switchSession(null)
        return message("Signed out.")
    }

    private fun ServiceCall.updateProfile(): JSONObject {
        val me = signedIn(csrf = true)
        val displayName = body.optString("displayName").trim()
        if (displayName.isEmpty() || displayName.length > 80) refuse(422, "Display names have 1 to 80 characters.")
        val email = validEmail()
        if (email != me.email && accounts.any { it.email == email }) refuse(422, "This email is already registered.")
        val newPassword = if (body.optString("newPassword").isEmpty()) null else {
            validPassword("newPassword", "passwordConfirmation") ?: refuse(422, "Use at least 10 characters for the password.")
        }
        me.displayName = displayName
        me.localePreference = body.optString("localePreference").ifBlank { me.localePreference }
        newPassword?.let { me.passwordHash = sha256("${me.id}:$it") }
        val verify = email != me.email
        if (verify) {
            val token = token()
            emailChanges[token] = me to email
            mail(email, "Confirm your new SeedAtlas email: https://service.example/api/v1/profile/verify-email?token=$token")
        }
        return sessionPayload()
            .put("requiresEmailVerification", verify)
            .put("message", if (verify) "Profile saved. Open the link sent to $email to confirm it." else "Profile saved.")
    }

    private fun ServiceCall.confirmEmail(): JSONObject {
        val (account, email) = emailChanges.remove(query("token")) ?: refuse(404, "This link has expired.")
        if (accounts.any { it.email == email }) refuse(422, "This email is already registered.")
        account.email = email
        return message("Email confirmed.")
    }

    private fun ServiceCall.deleteAccount(): JSONObject {
        val me = signedIn(csrf = true)
        if (body.optString("usernameConfirmation") != me.username) refuse(422, "Type your username to confirm.")
        accounts.remove(me)
        markers.removeAll { it.owner == me.id }
        favorites.removeAll { it.owner == me.id }
        sessions.values.removeAll { it.account == me }
        switchSession(null)
        return message("Your account has been deleted.")
    }

    private fun ServiceCall.save(list: MutableList<Owned>, fields: List<String>): JSONObject {
        val me = signedIn(csrf = true)
        val clientId = body.optString("clientId").trim()
        if (clientId.isEmpty() || body.optString("seed").isBlank()) refuse(422, "clientId and seed are required.")
        val now = now()
        val item = list.mine(me).firstOrNull { it.json.optString("clientId") == clientId }
            ?: Owned(me.id, JSONObject().put("id", nextId++).put("createdAt", now)).also { list += it }
        fields.forEach { item.json.put(it, body.opt(it)) }
        item.json.put("updatedAt", now)
        return item.out(me)
    }

    private fun ServiceCall.delete(list: MutableList<Owned>): Boolean {
        val me = signedIn(csrf = true)
        val clientId = body.optString("clientId")
        return list.removeAll { it.owner == me.id && it.json.optString("clientId") == clientId }
    }

    private fun List<Owned>.mine(me: ServiceAccount) = filter { it.owner == me.id }

    // Lists hold only the user's own items: libraries are not shared here (see library()).
    private fun Owned.out(me: ServiceAccount): JSONObject = JSONObject(json.toString())
        .put("authorDisplayName", me.displayName)
        .put("shared", false)
        .put("ownedByCurrentUser", true)

    private fun JSONObject.isInWorld(call: ServiceCall): Boolean =
        listOf("seed", "edition", "version", "dimension").all { optString(it) == call.query(it) }

    private fun published() = seeds.filter { it.json.optString("status") == "approved" }.sortedByDescending { it.json.optLong("id") }

    private fun ServiceCall.seedPage(): JSONObject {
        val all = published()
        val perPage = (query("perPage").toIntOrNull() ?: 20).coerceIn(1, 50)
        val totalPages = maxOf(1, (all.size + perPage - 1) / perPage)
        val page = (query("page").toIntOrNull() ?: 1).coerceIn(1, totalPages)
        val pagination = JSONObject().put("page", page).put("perPage", perPage).put("total", all.size).put("totalPages", totalPages)
        return JSONObject()
            .put("seeds", JSONArray(all.drop((page - 1) * perPage).take(perPage).map { it.json }))
            .put("pagination", pagination)
    }

    private fun ServiceCall.seedsForWorld(): JSONObject = JSONObject().put(
        "seeds",
        JSONArray(published().filter { seed -> listOf("seed", "edition", "version").all { seed.json.optString(it) == query(it) } }.map { it.json }),
    )

    private fun ServiceCall.submitSeed(): JSONObject {
        val me = session.account
        val submitter = body.optString("submitter_name").trim().ifEmpty { me?.displayName.orEmpty() }
        val title = body.optString("title").trim()
        val edition = body.optString("edition")
        if (body.optString("seed").isBlank() || title.isEmpty() || submitter.isEmpty() || edition !in setOf("java", "bedrock")) {
            refuse(422, "Seed, edition, title and your name are required.")
        }
        val screenshot = body.optString("screenshot")
        val bytes = runCatching { Base64.getDecoder().decode(screenshot.substringAfter("data:image/webp;base64,")) }
            .getOrNull()
            ?.takeIf { screenshot.startsWith("data:image/webp;base64,") && it.isNotEmpty() }
            ?: refuse(422, "Attach a WebP screenshot.")
        val id = nextId++
        val path = "/uploads/seeds/$id.webp"
        screenshots[path] = bytes
        val description = body.optString("description").trim()
        seeds += Owned(
            me?.id ?: 0,
            JSONObject()
                .put("id", id)
                .put("seed", body.optString("seed").trim())
                .put("edition", edition)
                .put("version", body.optString("version"))
                .put("x", body.optInt("x"))
                .put("z", body.optInt("z"))
                .put("title", title)
                .put("description", description)
                .put("whyExplore", description)
                .put("submitterName", submitter)
                .put("screenshotUrl", "https://service.example$path")
                .put("status", "pending")
                .put("sourceType", "user")
                .put("createdAt", now())
                .put("approvedAt", ""),
        )
        return message("Thanks! Your seed is in review.")
    }

    /**
     * Nearby analysis of a library seed, derived from its seed and spot: the biome at any point is
     * that of the nearest of four regions the seeded random lays out around the spot; biomes are
     * counted over 21 x 21 samples across the radius, and each structure gets up to three tries at
     * a random point in one of the biomes it appears in.
     */
    private fun seedDetails(id: String): JSONObject {
        val item = seeds.firstOrNull { it.json.optLong("id").toString() == id }?.json ?: refuse(404, "This seed is not in the library.")
        val seedText = item.optString("seed")
        val x = item.optInt("x")
        val z = item.optInt("z")
        val radius = 500
        val random = Random((seedText.toLongOrNull() ?: seedText.hashCode().toLong()) * 31 + x * 17L + z)
        fun near() = Pair(x + random.nextInt(2 * radius + 1) - radius, z + random.nextInt(2 * radius + 1) - radius)
        val regions = nearby.getJSONArray("biomes").objects().shuffled(random).take(4).map { it to near() }
        fun biomeAt(point: Pair<Int, Int>) =
            regions.minBy { (_, c) -> hypot((c.first - point.first).toDouble(), (c.second - point.second).toDouble()) }.first
        fun distance(point: Pair<Int, Int>) = hypot((point.first - x).toDouble(), (point.second - z).toDouble()).roundToInt()
        val samples = (-10..10).flatMap { i -> (-10..10).map { j -> Pair(x + i * radius / 10, z + j * radius / 10) } }
            .groupingBy(::biomeAt)
            .eachCount()
            .entries.sortedByDescending { it.value }
        val biomes = samples.map { (biome, count) -> JSONObject(biome.toString()).put("sample_count", count) }
        val structures = nearby.getJSONArray("structures").objects().mapNotNull { structure ->
            val homes = structure.getJSONArray("biomes").let { ids -> List(ids.length(), ids::getInt) }
            val point = List(3) { near() }.firstOrNull { biomeAt(it).getInt("id") in homes } ?: return@mapNotNull null
            JSONObject().put("type", structure.getInt("type")).put("name", structure.getJSONObject("name"))
                .put("x", point.first).put("z", point.second).put("distance", distance(point))
        }.filter { it.getInt("distance") <= radius }.sortedBy { it.getInt("distance") }
        val biomeName = biomeAt(Pair(x, z)).getJSONObject("name").getString("en")
        val text = structures.firstOrNull()?.let {
            "Start in the $biomeName at X $x, Z $z: the nearest ${it.getJSONObject("name").getString("en")} is " +
                "${it.getInt("distance")} blocks away at X ${it.getInt("x")}, Z ${it.getInt("z")}."
        } ?: "Start in the $biomeName at X $x, Z $z; no structures lie within $radius blocks, so bring supplies."
        val now = now()
        val analysis = JSONObject()
            .put("ready", true)
            .put("status", "ready")
            .put("error", "")
            .put("radius", radius)
            .put("biomes", JSONArray(biomes))
            .put("structures", JSONArray(structures))
            .put("analyzedAt", now)
        return JSONObject()
            .put("analysis", analysis)
            .put("recommendation", JSONObject().put("status", "ready").put("text", text).put("generatedAt", now))
    }

    private fun ServiceCall.appUpdate(): JSONObject {
        val channel = query("channel")
        val asked = query("versionCode").toIntOrNull() ?: 0
        val latest = updateChannels.optJSONObject(channel) ?: JSONObject().put("enabled", false).put("latestVersionCode", asked)
        if (latest.optBoolean("maintenance")) refuse(503, "Updates are being published. Try again later.")
        val enabled = latest.optBoolean("enabled")
        return JSONObject(latest.toString())
            .put("channel", channel)
            .put("updateAvailable", enabled && latest.getInt("latestVersionCode") > asked)
            .put("currentVersionCode", asked)
    }

    private fun ServiceCall.pairingCode(): JSONObject {
        val me = signedIn(csrf = true)
        val code = (1..8).map { CODE_LETTERS[random.nextInt(CODE_LETTERS.length)] }.joinToString("")
        val expiresAt = Instant.now().plusSeconds(600)
        pairingCodes[code] = me.id to expiresAt
        val pairing = JSONObject()
            .put("code", code)
            .put("command", "/seedatlas pair $code")
            .put("expiresAt", expiresAt.toString())
            .put("expiresIn", 600)
        return JSONObject().put("pairingCode", pairing)
    }

    private fun ServiceCall.realtimeToken(): JSONObject {
        val me = signedIn(csrf = true)
        val token = token()
        val expiresAt = Instant.now().plusSeconds(120)
        realtimeTokens[token] = me.id to expiresAt
        val realtime = JSONObject()
            .put("token", token)
            .put("endpoint", "wss://service.example/api/v1/minecraft/realtime")
            .put("expiresAt", expiresAt.toString())
            .put("expiresIn", 120)
        return JSONObject().put("realtime", realtime)
    }

    // Purchases cannot be checked with Google Play from here, so none is ever paid for.
    private fun ServiceCall.verifyPurchase(): JSONObject {
        signedIn(csrf = true)
        val plan = billingPlans.objects().firstOrNull {
            it.optString("productId") == body.optString("productId") && it.optString("basePlanId") == body.optString("basePlanId")
        } ?: refuse(422, "This plan is not for sale.")
        val purchase = JSONObject()
            .put("tier", plan.optString("tier"))
            .put("billingPeriod", plan.optString("billingPeriod"))
            .put("status", "unpaid")
            .put("entitled", false)
            .put("acknowledged", false)
            .put("expiresAt", "")
            .put("lifetime", false)
        return message("The purchase could not be confirmed as paid.").put("purchase", purchase)
    }

    private fun ServiceCall.validEmail(): String = body.optString("email").trim().lowercase()
        .takeIf { it.length <= 190 && EMAIL.matches(it) } ?: refuse(422, "Enter a valid email address.")

    // The password when it is long enough; a mismatched confirmation is refused outright.
    private fun ServiceCall.validPassword(field: String, confirmation: String): String? {
        val password = body.optString(field)
        if (password != body.optString(confirmation)) refuse(422, "The passwords do not match.")
        return password.takeIf { it.length >= 10 }
    }

    private fun mail(to: String, text: String) {
        mailbox.parentFile?.mkdirs()
        mailbox.appendText("$to $text\n")
        println("[service] mail to $to: $text")
    }

    private fun message(text: String): JSONObject = JSONObject().put("message", text)

    private fun now(): String = Instant.now().toString()

    private fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun data(name: String): JSONObject =
        JSONObject(ServiceStore::class.java.getResource("/service/$name")!!.readText())

    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

    private companion object {
        val MARKER_FIELDS = listOf("clientId", "seed", "edition", "version", "dimension", "x", "z", "label", "icon")
        val FAVORITE_FIELDS = listOf("clientId", "seed", "edition", "version", "dimension")
        val USERNAME = Regex("[A-Za-z0-9_]{3,32}")
        val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        const val CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    }
}
