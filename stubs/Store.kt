// Part of the backend stand-in for tests and the start: the in-memory data, seeded from seed.json.
package com.gallania.stubs

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Everything the stand-in knows. Guard access with `synchronized(store)`; the server does so per request. */
class Store(seed: JSONObject) {
    class User(val id: Int, var name: String, val email: String, var password: String, var avatar: String,
               var phone: String, var city: String, val verified: Boolean, val type: String)

    class Listing(val id: Int, var ownerId: Int, var status: String, var title: String, var slug: String,
                  var market: String, var type: String, var price: Double, var currency: String, var period: String,
                  var bedrooms: Int?, var bathrooms: Int?, var toilets: Int?, var parking: Int?, var size: Double,
                  var sizeUnit: String, var city: String, var state: String, var area: String, var address: String,
                  var lat: Double?, var lng: Double?, var cover: String, val photos: MutableList<String>,
                  var description: String, val amenities: MutableList<String>, var furnishing: String,
                  var yearBuilt: Int?, var condition: String, var featured: Boolean, var verified: Boolean,
                  var views: Int, val createdAt: String, val categories: List<String>, var floorPlanUrl: String) {
        /** The cover, or the first photo when there is none. */
        val coverUrl get() = cover.ifEmpty { photos.firstOrNull().orEmpty() }
    }

    class Session(val id: Int, val userId: Int, val device: String, val createdAt: String, var lastSeen: String,
                  var ended: Boolean = false)
    class Token(val sessionId: Int, var expiresAt: Long)

    class Conversation(val id: Int, val listingId: Int, val buyerId: Int, val ownerId: Int)
    class Message(val id: Int, val conversationId: Int, val senderId: Int, val body: String, val attachmentUrl: String,
                  val attachmentType: String, val createdAt: String, var read: Boolean)
    class Notification(val id: Int, val userId: Int, val type: String, val title: String, val body: String,
                       val url: String, var read: Boolean, val createdAt: String)
    class RentalUnit(val id: Int, val ownerId: Int, val name: String, val type: String, val building: String,
               val location: String, val tenant: String, val status: String, val rent: Double, val currency: String,
               val rentStatus: String)
    class SavedSearch(val id: Int, val userId: Int, val name: String, val query: JSONObject, var alerts: Boolean = false)
    class Report(val id: Int, val userId: Int, val targetType: String, val targetId: Int, val reason: String)
    class Upload(val mime: String, val bytes: ByteArray)

    val users = mutableListOf<User>()
    val listings = mutableListOf<Listing>()
    val sessions = mutableListOf<Session>()
    /** Access token -> its session and expiry. */
    val access = mutableMapOf<String, Token>()
    /** Refresh token -> session id. */
    val refresh = mutableMapOf<String, Int>()
    /** (user id, listing id) pairs, oldest first. */
    val favourites = linkedSetOf<Pair<Int, Int>>()
    val conversations = mutableListOf<Conversation>()
    val messages = mutableListOf<Message>()
    val notifications = mutableListOf<Notification>()
    val units = mutableListOf<RentalUnit>()
    val savedSearches = mutableListOf<SavedSearch>()
    val reports = mutableListOf<Report>()
    /** (blocker id, blocked id) pairs. */
    val blocks = mutableSetOf<Pair<Int, Int>>()
    /** Uploaded files by their URL path. */
    val files = mutableMapOf<String, Upload>()
    /** Web cookies from web-login -> user id. */
    val cookies = mutableMapOf<String, Int>()
    /** Choices of the listing form: types, markets, amenities, cities, furnishing, periods, currencies. */
    val form: JSONObject = seed.optJSONObject("form") ?: JSONObject()
    val config: JSONObject = seed.optJSONObject("config") ?: JSONObject()
    private var lastId = 1000

    init {
        seed.optJSONArray("users").objects().forEach {
            users += User(it.getInt("id"), it.s("name"), it.s("email"), it.s("password"), it.s("avatar"),
                it.s("phone"), it.s("city"), it.optBoolean("verified"), it.s("type"))
        }
        seed.optJSONArray("listings").objects().forEach { listings += listingFrom(it, it.getInt("id"), it.getInt("owner_id"), it.s("status"), it.s("created_at")) }
        seed.optJSONArray("favourites")?.let { a -> for (i in 0 until a.length()) a.getJSONArray(i).let { favourites += it.getInt(0) to it.getInt(1) } }
        seed.optJSONArray("conversations").objects().forEach { c ->
            conversations += Conversation(c.getInt("id"), c.getInt("listing_id"), c.getInt("buyer_id"), c.getInt("owner_id"))
            c.optJSONArray("messages").objects().forEach {
                messages += Message(it.getInt("id"), c.getInt("id"), it.getInt("sender_id"), it.s("body"),
                    it.s("attachment_url"), it.s("attachment_type"), it.s("created_at"), it.optBoolean("read"))
            }
        }
        seed.optJSONArray("notifications").objects().forEach {
            notifications += Notification(it.getInt("id"), it.getInt("user_id"), it.s("type"), it.s("title"),
                it.s("body"), it.s("url"), it.optBoolean("read"), it.s("created_at"))
        }
        seed.optJSONArray("units").objects().forEach {
            units += RentalUnit(it.getInt("id"), it.getInt("owner_id"), it.s("name"), it.s("type"), it.s("building"),
                it.s("location"), it.s("tenant"), it.s("status"), it.d("rent") ?: 0.0, it.s("currency", "NGN"), it.s("rent_status"))
        }
    }

    /** A listing from seed data or from a draft's fields (draft keys `listing_type`, `price_period` count too). */
    fun listingFrom(o: JSONObject, id: Int, ownerId: Int, status: String, createdAt: String): Listing {
        val title = o.s("title").trim()
        return Listing(id, ownerId, status, title, o.s("slug").ifEmpty { slugOf(title, id) },
            market(o.s("market").ifEmpty { o.s("listing_type") }), o.s("type"), o.d("price") ?: 0.0,
            o.s("currency", "NGN"), o.s("period").ifEmpty { o.s("price_period") }, o.i("bedrooms"), o.i("bathrooms"),
            o.i("toilets"), o.i("parking"), o.d("size") ?: 0.0, o.s("size_unit", "sqm"), o.s("city").trim(), o.s("state"),
            o.s("area"), o.s("address"), o.d("lat"), o.d("lng"), o.s("cover"), o.strs("photos"), o.s("description"),
            o.strs("amenities"), o.s("furnishing"), o.i("year_built"), o.s("condition"), o.optBoolean("featured"),
            o.optBoolean("verified"), o.i("views") ?: 0, createdAt, o.strs("categories"), o.s("floor_plan_url"))
    }

    fun newId() = ++lastId
    fun user(id: Int) = users.firstOrNull { it.id == id }
    fun listing(id: Int) = listings.firstOrNull { it.id == id }
    fun published() = listings.filter { it.status == "published" }
    fun unreadMessages(userId: Int) = messages.count { m ->
        !m.read && m.senderId != userId && conversations.any { it.id == m.conversationId && (it.buyerId == userId || it.ownerId == userId) }
    }
    fun unreadNotifications(userId: Int) = notifications.count { it.userId == userId && !it.read }

    /** Starts a session for [user] and hands out its first token pair. */
    fun signIn(user: User, device: String, ttlMs: Long): JSONObject {
        val s = Session(newId(), user.id, device, now(), now())
        sessions += s
        return tokens(s, ttlMs)
    }

    fun tokens(s: Session, ttlMs: Long): JSONObject {
        val a = "at_" + UUID.randomUUID().toString().replace("-", "")
        val r = "rt_" + UUID.randomUUID().toString().replace("-", "")
        access[a] = Token(s.id, System.currentTimeMillis() + ttlMs)
        refresh[r] = s.id
        return obj("access_token" to a, "refresh_token" to r, "expires_in" to ttlMs / 1000)
    }

    /** Ends sessions: their access and refresh tokens stop working. */
    fun end(sessions: List<Session>) {
        val ids = sessions.onEach { it.ended = true }.map { it.id }.toSet()
        access.values.removeIf { it.sessionId in ids }
        refresh.values.removeIf { it in ids }
    }

    companion object {
        fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
        fun market(m: String) = when (m.lowercase()) { "sell", "sale", "buy" -> "sale"; "" -> "rent"; else -> m.lowercase() }
        fun slugOf(title: String, id: Int) =
            (title.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifEmpty { "listing" }) + "-" + id
    }
}

// ---- JSON helpers shared by the stand-in's files ----

/** Text of a key; JSON null or a missing key give [def]. */
internal fun JSONObject.s(k: String, def: String = ""): String = if (isNull(k)) def else optString(k, def)
/** A number that may come as a number or as text ("2"); null when absent or not numeric. */
internal fun JSONObject.d(k: String): Double? = if (isNull(k)) null else opt(k).toString().trim().toDoubleOrNull()
internal fun JSONObject.i(k: String): Int? = d(k)?.toInt()
internal fun JSONObject.strs(k: String): MutableList<String> =
    optJSONArray(k)?.let { a -> MutableList(a.length()) { a.optString(it) } } ?: mutableListOf()
internal fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else List(length()) { getJSONObject(it) }

/** A JSON object from pairs; nulls become JSON null, collections arrays. */
internal fun obj(vararg pairs: Pair<String, Any?>): JSONObject = JSONObject().apply {
    pairs.forEach { (k, v) -> put(k, if (v is Collection<*>) JSONArray(v) else v ?: JSONObject.NULL) }
}
