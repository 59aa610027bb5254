package com.gallania.app

import java.io.File
import java.io.IOException
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Calls to the backend. Some reads fall back to the cache when the network
 * fails; some writes are queued and sent later.
 */
class Repo(val session: Session) {

    /** Last call was answered from cache rather than live data. */
    var offline: Boolean
        get() = session.offline
        set(v) { session.offline = v }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** Run a read live and cache it; on a network fault serve the cache. */
    private fun cached(key: String, live: () -> JSONObject): JSONObject {
        // The ApiError catch has to come before the general Exception catch. Otherwise a real
        // server answer would be hidden behind stale cached data.
        return try {
            val j = live()
            // Stores the raw JSON text under the key, so a later network failure can replay the
            // last good response.
            session.cachePut(key, j.toString())
            offline = false
            j
        } catch (e: ApiError) {
            throw e                           // the server answered — show that
        } catch (e: Exception) {
            // If nothing is cached for this key, the original network error propagates unchanged.
            val got = session.cacheGet(key) ?: throw e
            offline = true
            JSONObject(got)
        }
    }

    // ---- Listings -----------------------------------------------------------

    fun listings(query: String, market: String, cat: String, sort: String, city: String, page: Int, extra: String = ""): Pair<List<Listing>, JSONObject> {
        // For example, page 2 and query " two bed " build "/listings?page=2&per=12&q=two+bed". Any
        // extra text is appended as-is, so it must start with "&".
        val qs = buildString {
            append("/listings?page=").append(page).append("&per=12")
            if (query.isNotBlank()) append("&q=").append(enc(query.trim()))
            if (market.isNotEmpty()) append("&market=").append(market)
            if (cat.isNotEmpty()) append("&cat=").append(cat)
            if (sort.isNotEmpty()) append("&sort=").append(sort)
            if (city.isNotEmpty()) append("&city=").append(enc(city))
            append(extra)
        }
        // Only the first page without extra filters is cached.
        val j = if (page == 1 && extra.isEmpty()) cached("l:$qs") { session.open("GET", qs) }
                else session.open("GET", qs)
        // Returns the raw response alongside the listings so callers can read fields beyond the
        // list.
        return objects(j.optJSONArray("listings")).map(Listing::from) to j
    }

    fun detail(key: String): Detail {
        // The key is URL-encoded into the path. The cache is keyed on the unencoded key.
        return Detail.from(cached("d:$key") { session.open("GET", "/listings/" + enc(key)) })
    }

    fun meta(): Pair<List<String>, List<String>> {
        val j = session.open("GET", "/meta")
        return strings(j.optJSONArray("cities")) to strings(j.optJSONArray("types"))
    }

    fun saved(): List<Listing> =
        objects(session.call("GET", "/saved").optJSONArray("listings")).map(Listing::from)

    /** @return the new saved state. Queued + optimistic when offline. */
    fun toggleSave(id: Int): Boolean = try {
        // The server's reply is the authoritative saved state. It is mirrored into the cache so an
        // offline toggle can flip from it.
        val r = session.callSite("POST", "/api/favourite/$id", JSONObject())
        val s = r.optBoolean("saved")
        session.cachePut("sv:$id", if (s) "1" else "0")
        s
    } catch (e: IOException) {
        // No signal: flip it now and queue. The server applies it later.
        val cur = session.cacheGet("sv:$id") == "1"
        // The same toggle request is queued. The local flip assumes the cached state matches the
        // server, and a missing cache entry counts as not saved, so it shows as saved.
        session.enqueue("POST", "/api/favourite/$id", JSONObject())
        val n = !cur
        session.cachePut("sv:$id", if (n) "1" else "0")
        offline = true
        n
    }

    fun listingForm(): JSONObject = session.call("GET", "/listing-form")

    // ---- Messaging & notifications ------------------------------------------

    fun home(): JSONObject = cached("home") { session.call("GET", "/home") }

    fun conversations(): List<Convo> =
        objects(session.call("GET", "/conversations").optJSONArray("conversations")).map(Convo::from)

    /** Other party, property context, and the whole thread. */
    fun thread(id: Int): Triple<String, String, List<Msg>> {
        val j = session.call("GET", "/conversations/$id")
        val conv = j.getJSONObject("conversation")
        val other = conv.optJSONObject("other") ?: JSONObject()
        val prop = conv.optJSONObject("property")
        return Triple(
            str(other, "name"),
            prop?.let { str(it, "title") }.orEmpty(),
            objects(j.optJSONArray("messages")).map(Msg::from)
        )
    }

    /** Send, or queue when offline — the message goes out later. */
    fun send(conv: Int, text: String) {
        // Only IOException queues the message. Server errors still propagate to the caller.
        val body = JSONObject().put("body", text)
        try { session.callSite("POST", "/api/message/$conv", body) }
        catch (e: IOException) { session.enqueue("POST", "/api/message/$conv", body); offline = true }
    }

    /** Open a conversation about a property. @return conversation id. */
    fun enquire(propertyId: Int, text: String): Int =
        session.callSite("POST", "/api/connect/$propertyId", JSONObject().put("message", text))
            .optInt("conversation_id")

    fun notifications(): List<Notice> =
        objects(session.call("GET", "/notifications").optJSONArray("notifications")).map(Notice::from)

    fun markAllRead() { session.call("POST", "/notifications/read", JSONObject()) }

    // ---- Dashboards & the rest ----------------------------------------------

    fun workspace(): JSONObject = session.call("GET", "/workspace")

    fun me(): JSONObject = session.call("GET", "/me").getJSONObject("user")

    /**
     * Goes through Api.request directly rather than through the session.
     */
    fun config(): JSONObject = Api.request("GET", "/config")

    /** Ask the assistant, with the last few turns as history. */
    fun guide(question: String, history: List<Pair<String, String>>): JSONObject {
        val h = JSONArray()
        // Only the last 10 turns are sent, oldest first. Earlier history is dropped.
        history.takeLast(10).forEach { (r, m) -> h.put(JSONObject().put("role", r).put("text", m)) }
        return session.callSite("POST", "/api/guide", JSONObject().put("q", question).put("history", h))
    }

    // ---- Settings ------------------------------------------------------------

    fun tenants(): JSONObject = session.call("GET", "/tenants")

    fun saveProfile(name: String, phone: String, city: String): JSONObject =
        session.call("POST", "/profile",
            JSONObject().put("name", name).put("phone", phone).put("city", city))

    fun sessions(): List<JSONObject> =
        objects(session.call("GET", "/sessions").optJSONArray("sessions"))

    fun revokeAll() { session.call("POST", "/sessions/revoke-all", JSONObject()) }

    fun saveSearch(name: String, query: JSONObject, alerts: Boolean): Int {
        val id = session.callSite("POST", "/api/saved-searches",
            JSONObject().put("name", name).put("query", query)).optInt("id")
        // optInt yields 0 when no id comes back, so alerts are only requested for a created
        // search. If that second call fails, the search stays saved and the error propagates.
        if (alerts && id > 0) {
            session.callSite("POST", "/api/saved-searches/$id/alerts", JSONObject().put("alerts", true))
        }
        return id
    }

    /**
     * The fallback text is used when the server reply has no "message".
     */
    fun report(propertyId: Int, reason: String): String =
        session.callSite("POST", "/api/report",
            JSONObject().put("target_type", "property").put("target_id", propertyId).put("reason", reason))
            .optString("message", "Thank you. We will review it.")

    // ---- Studio (listing manager) --------------------------------------------

    fun studio(status: String): JSONObject = session.call("GET", "/studio?status=$status")

    fun setListingStatus(id: Int, status: String): JSONObject =
        session.call("POST", "/listings/$id/status", JSONObject().put("status", status))

    /** Everything the chat screen needs: header, property context, thread. */
    class ChatInfo(
        val name: String, val avatar: String, val verified: Boolean, val otherId: Int,
        val propId: Int, val propTitle: String, val propSlug: String,
        val propPrice: String, val propCover: String,
        val msgs: List<Msg>
    )

    fun chat(id: Int): ChatInfo {
        val j = session.call("GET", "/conversations/$id")
        val conv = j.getJSONObject("conversation")
        val other = conv.optJSONObject("other") ?: JSONObject()
        val prop = conv.optJSONObject("property")
        val price = prop?.let {
            // Example: price 150000 with no currency and period "month" gives money(150000.0,
            // "NGN") + "/month". An empty period adds no suffix.
            val amt = it.optDouble("price", 0.0)
            val cur = str(it, "currency").ifEmpty { "NGN" }
            val per = str(it, "price_period")
            money(amt, cur) + if (per.isNotEmpty()) "/$per" else ""
        }.orEmpty()
        return ChatInfo(
            str(other, "name"), img(str(other, "avatar")),
            other.optBoolean("verified"), other.optInt("id"),
            prop?.optInt("id") ?: 0,
            prop?.let { str(it, "title") }.orEmpty(),
            prop?.let { str(it, "slug") }.orEmpty(),
            price,
            img(prop?.let { str(it, "cover") }.orEmpty()),
            objects(j.optJSONArray("messages")).map(Msg::from)
        )
    }

    fun account(): JSONObject = session.call("GET", "/account")

    // ---- Rich messaging & trust ----------------------------------------------

    /** Upload a file into a conversation, with an optional text. */
    fun sendFile(conv: Int, file: File, mime: String, text: String) {
        session.siteUpload("/api/message/$conv", "file", file, mime, text)
    }

    fun blockUser(userId: Int) {
        session.callSite("POST", "/api/block/$userId", JSONObject())
    }

    fun reportUser(userId: Int, reason: String): String =
        session.callSite("POST", "/api/report",
            JSONObject().put("target_type", "user").put("target_id", userId).put("reason", reason))
            .optString("message", "Thank you. We will review it.")

    fun signOut() = session.signOut()

    /** Removes one of the user's listings from the account. */
    fun deleteServer(id: Int): JSONObject = session.call("DELETE", "/listings/$id")

    /**
     * Sends one draft now, as Drafts.sync does: its listing (unless the server has it already),
     * then the photos not yet uploaded, saving the draft's progress after each step so a retry
     * goes on from there. Any failure is thrown; returns the listing id.
     */
    fun upload(d: Draft): Int {
        if (d.serverId == 0) { d.serverId = session.call("POST", "/listings", d.fields).optInt("id"); Drafts.save(session.app, d) }
        for (p in d.photos.drop(d.uploaded)) { File(p).takeIf { it.exists() }?.let { session.upload("/listings/${d.serverId}/photos", it) }; d.uploaded += 1; Drafts.save(session.app, d) }
        return d.serverId
    }
}
