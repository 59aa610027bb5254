package com.gallania.app

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * The signed-in user's tokens and flags, the read cache and the offline write queue, all kept in
 * SharedPreferences, and the calls that carry the bearer token.
 */
class Session(ctx: Context) {
    /** The application context, where Repo saves a draft's upload progress. */
    val app: Context = ctx.applicationContext
    private val prefs = ctx.applicationContext.getSharedPreferences("ls_session", Context.MODE_PRIVATE)
    private val cache = ctx.applicationContext.getSharedPreferences("ls_cache", Context.MODE_PRIVATE)
    private val lock = Any()

    /** "Keep me signed in": a stored sign-in survives a restart only with this set. */
    var keep: Boolean
        get() = prefs.getBoolean("keep", false)
        set(v) { prefs.edit().putBoolean("keep", v).apply() }

    /** The user chose to unlock with biometrics. */
    var bio: Boolean
        get() = prefs.getBoolean("bio", false)
        set(v) { prefs.edit().putBoolean("bio", v).apply() }

    /** The last read was served from the cache. State, so the offline banner follows it. */
    var offline by mutableStateOf(false)

    val name: String get() = prefs.getString("name", "").orEmpty()

    val isGuest: Boolean get() = !signedIn()

    private val access: String? get() = prefs.getString("access", null)
    private val refresh: String? get() = prefs.getString("refresh", null)

    fun signedIn(): Boolean = refresh != null

    /** Drops the stored tokens. */
    fun clear() {
        prefs.edit().remove("access").remove("refresh").remove("name").apply()
    }

    /** Ends the session here at once and tells the server in the background. */
    fun signOut() {
        val token = access
        clear()
        cache.edit().clear().apply()
        prefs.edit().remove("queue").apply()
        if (token != null) Thread { runCatching { Api.send("POST", api("/auth/logout"), JSONObject(), token) } }.start()
    }

    // ---- Sign-in ---------------------------------------------------------------

    fun signIn(email: String, password: String) =
        store(Api.request("POST", "/auth/login", JSONObject().put("email", email.trim()).put("password", password)))

    fun signUp(name: String, email: String, password: String) =
        store(Api.request("POST", "/auth/register",
            JSONObject().put("name", name.trim()).put("email", email.trim()).put("password", password)))

    /** Asks for a password-reset link. @return the server's message. */
    fun forgot(email: String): String =
        Api.request("POST", "/auth/forgot", JSONObject().put("email", email.trim())).optString("message")

    private fun store(j: JSONObject) {
        prefs.edit().putString("access", j.getString("access_token")).putString("refresh", j.getString("refresh_token"))
            .putString("name", j.optJSONObject("user")?.optString("name").orEmpty()).apply()
    }

    /** Trades the refresh token for new tokens; a refused refresh ends the session. */
    private fun renew(): String = synchronized(lock) {
        val r = refresh ?: throw ApiError(401, "Please sign in again.")
        val j = try {
            Api.request("POST", "/auth/refresh", JSONObject().put("refresh_token", r))
        } catch (e: ApiError) {
            if (e.status == 401) clear()
            throw e
        }
        prefs.edit().putString("access", j.getString("access_token"))
            .putString("refresh", j.optString("refresh_token", r)).apply()
        j.getString("access_token")
    }

    /** A valid access token, for the web login. */
    fun freshAccess(): String = renew()

    // ---- Calls -----------------------------------------------------------------

    private fun api(path: String) = Api.site + Api.PREFIX + path

    /** Runs an authenticated request; on a 401 the token is refreshed once and the request repeated. */
    private fun authed(send: (String?) -> JSONObject): JSONObject {
        val token = access
        return try {
            send(token)
        } catch (e: ApiError) {
            if (e.status != 401 || refresh == null) throw e
            send(renew())
        }
    }

    /** Public reads; the token goes along when there is one, so per-user flags come back. */
    fun open(method: String, path: String): JSONObject = Api.send(method, api(path), null, access)

    fun call(method: String, path: String, body: JSONObject? = null): JSONObject =
        authed { Api.send(method, api(path), body, it) }

    /** The site's own /api/... calls. */
    fun callSite(method: String, path: String, body: JSONObject): JSONObject =
        authed { Api.send(method, Api.site + path, body, it) }

    /** A draft photo for the mobile API. */
    fun upload(path: String, file: File): JSONObject =
        authed { Api.multipart(api(path), it, emptyMap(), "photo", file, "image/jpeg") }

    /** A file with an optional text for the site. */
    fun siteUpload(path: String, field: String, file: File, mime: String, text: String): JSONObject =
        authed { Api.multipart(Api.site + path, it, if (text.isNotEmpty()) mapOf("body" to text) else emptyMap(), field, file, mime) }

    // ---- Cache -----------------------------------------------------------------

    fun cachePut(key: String, value: String) { cache.edit().putString(key, value).apply() }

    fun cacheGet(key: String): String? = cache.getString(key, null)

    // ---- Offline write queue ---------------------------------------------------

    private fun queue(): JSONArray = JSONArray(prefs.getString("queue", "[]"))

    /** Keeps a site write to send later, after the ones already waiting. */
    fun enqueue(method: String, path: String, body: JSONObject) = synchronized(lock) {
        prefs.edit().putString("queue", queue().put(JSONObject().put("m", method).put("p", path).put("b", body)).toString()).apply()
    }

    fun pending(): Int = queue().length()

    /**
     * Sends the queued writes in order. A network fault, or an auth, rate-limit or server error,
     * stops the replay and is thrown, keeping the rest; a write the server refuses is dropped.
     */
    fun flush() {
        while (true) {
            val next = queue().optJSONObject(0) ?: return
            try {
                callSite(next.getString("m"), next.getString("p"), next.optJSONObject("b") ?: JSONObject())
            } catch (e: ApiError) {
                if (e.status == 401 || e.status == 429 || e.status >= 500) throw e
            }
            synchronized(lock) {
                val q = queue(); q.remove(0)
                prefs.edit().putString("queue", q.toString()).apply()
            }
        }
    }
}
