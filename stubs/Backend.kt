// Part of the backend stand-in for tests and the start: the server, routing, auth, JSON and multipart helpers.
package com.gallania.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * The app's backend as a small in-memory server on 127.0.0.1 (ephemeral port), state seeded from seed.json.
 * API calls go to "$url/api/mobile/v1/...", site calls to "$url/api/...", other GETs get a tiny HTML page.
 *
 * Seed users (both with password "secret123"):
 * - 1 "Ada Okafor", ada@example.com: owns the studio listings (draft, pending, published, archived) and the
 *   rental units/tenants; buyer in conversation 1 (about Bayo's listing 3), owner in conversation 2.
 * - 2 "Bayo Lawal", bayo@example.com: an agent, owns most published listings.
 */
class Backend(seed: JSONObject = seed()) {
    /** The in-memory data, for tests to assert on (store.listings, store.messages, store.favourites, ...). */
    val store = Store(seed)
    /** Base URL, e.g. "http://127.0.0.1:PORT"; valid after [start]. */
    var url = ""
        private set
    /** Lifetime of new access tokens (default 15 min). */
    @Volatile var accessTtlMs = 15 * 60_000L

    private class Route(val method: String, val segs: List<String>, val auth: Boolean, val h: (Call) -> Any)
    private class Fault(val method: String, val prefix: String, val status: Int, var left: Int)
    private val routes = mutableListOf<Route>()
    private val faults = mutableListOf<Fault>()
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    init { accountRoutes(); listingsRoutes(); messagesRoutes(); studioRoutes(); siteRoutes() }

    /** Starts listening on 127.0.0.1 with an ephemeral port. */
    fun start(): Backend {
        val (s, p) = serve("backend-stand-in") { handle(it) }
        server = s; pool = p
        url = "http://127.0.0.1:${s.address.port}"
        return this
    }

    /** Stops the server and its threads. */
    fun stop() {
        server?.stop(0); pool?.shutdownNow()
        server = null; pool = null
    }

    /** Makes every current access token expired; refresh tokens stay valid. */
    fun expireAccessTokens() = synchronized(store) { store.access.values.forEach { it.expiresAt = 0 } }

    /**
     * The next [times] requests with [method] whose path starts with [pathPrefix] (the full path, or the part
     * after /api/mobile/v1) answer [status] with {"message": "Service unavailable (<status>)"}.
     */
    fun fault(method: String, pathPrefix: String, status: Int, times: Int = 1) =
        synchronized(faults) { faults += Fault(method.uppercase(), pathPrefix, status, times) }

    /** Registers an API route: [path] after /api/mobile/v1, `{name}` segments captured. */
    internal fun api(method: String, path: String, auth: Boolean = true, h: (Call) -> Any) = site(method, API + path, auth, h)

    /** Registers a route on the full path; [auth] routes answer 401 without a valid access token. */
    internal fun site(method: String, path: String, auth: Boolean = true, h: (Call) -> Any) {
        routes += Route(method, path.split('/').filter { it.isNotEmpty() }, auth, h)
    }

    private fun handle(ex: HttpExchange) {
        try {
            val r = try { answer(ex) } catch (e: Fail) { Reply(e.status, obj("message" to e.message)) }
                catch (e: Exception) { Reply(500, obj("message" to "Server error: $e")) }
            r.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            if (r.bytes == null) ex.sendResponseHeaders(r.status, -1)
            else {
                ex.responseHeaders.set("Content-Type", r.type)
                ex.sendResponseHeaders(r.status, if (r.bytes.isEmpty()) -1 else r.bytes.size.toLong())
                ex.responseBody.write(r.bytes)
            }
        } catch (e: Exception) {
            // the client went away
        } finally {
            ex.close()
        }
    }

    private fun answer(ex: HttpExchange): Reply {
        val body = ex.requestBody.readBytes()
        val method = ex.requestMethod.uppercase()
        val path = ex.requestURI.rawPath
        synchronized(faults) {
            faults.firstOrNull { f -> f.left > 0 && f.method == method &&
                (path.startsWith(f.prefix) || path.startsWith(API) && path.removePrefix(API).startsWith(f.prefix)) }
                ?.also { it.left-- }?.status
        }?.let { return Reply(it, obj("message" to "Service unavailable ($it)")) }
        val segs = path.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
        synchronized(store) {
            val c = Call(ex, store, body)
            for (r in routes) {
                if (r.method != method || r.segs.size != segs.size) continue
                val params = mutableMapOf<String, String>()
                if (r.segs.indices.all { i ->
                        val t = r.segs[i]
                        if (t.startsWith("{")) { params[t.trim('{', '}')] = segs[i]; true } else t == segs[i]
                    }) {
                    c.params = params
                    if (r.auth) c.me
                    return when (val out = r.h(c)) { is Reply -> out; is JSONObject -> Reply(200, out); else -> Reply(200, JSONObject()) }
                }
            }
            if (method == "GET" && !path.startsWith("/api/")) return page(c, path)
            fail(404, "Not found: $method $path")
        }
    }

    /** A site page: an uploaded file at that path, or a tiny HTML page naming the path (and the web-login user). */
    private fun page(c: Call, path: String): Reply {
        store.files[path]?.let { return Reply(200, it.mime, it.bytes) }
        val who = c.cookie("gsid")?.let { store.cookies[it] }?.let { store.user(it) }
        val esc = { t: String -> t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") }
        val html = "<!doctype html><html><head><title>${esc(path)}</title></head><body><h1>${esc(path)}</h1>" +
            (who?.let { "<p>Signed in as ${esc(it.name)}</p>" } ?: "") + "</body></html>"
        return Reply(200, "text/html; charset=utf-8", html.toByteArray())
    }

    companion object {
        const val API = "/api/mobile/v1"

        /** Parses stubs/seed.json from the classpath ("/seed.json"). */
        fun seed(): JSONObject = Backend::class.java.getResourceAsStream("/seed.json")!!
            .use { JSONObject(String(it.readBytes(), Charsets.UTF_8)) }
    }
}

/** An answer: [bytes] of [type] (null bytes = no body), with extra [headers]. */
internal class Reply(val status: Int, val type: String, val bytes: ByteArray?, val headers: Map<String, String> = emptyMap()) {
    constructor(status: Int, json: JSONObject) : this(status, "application/json; charset=utf-8", json.toString().toByteArray())
}

internal class Fail(val status: Int, message: String) : Exception(message)
/** Ends the request with [status] and {"message": [message]}. */
internal fun fail(status: Int, message: String): Nothing = throw Fail(status, message)

internal class Part(val name: String, val filename: String?, val type: String, val bytes: ByteArray)

/** One request: its params, query, body and the signed-in user (when a valid access token came with it). */
internal class Call(val ex: HttpExchange, val store: Store, val body: ByteArray) {
    var params: Map<String, String> = emptyMap()
    val query: Map<String, String> = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
    val session: Store.Session?
    val user: Store.User?

    init {
        val token = header("Authorization").removePrefix("Bearer ").trim()
        val t = store.access[token]?.takeIf { it.expiresAt > System.currentTimeMillis() }
        session = t?.let { tk -> store.sessions.firstOrNull { it.id == tk.sessionId && !it.ended } }
        user = session?.let { store.user(it.userId) }
        session?.lastSeen = Store.now()
    }

    /** The signed-in user, or 401. */
    val me: Store.User get() = user ?: fail(401, "Unauthenticated.")
    val isMultipart get() = header("Content-Type").startsWith("multipart/", true)
    /** Multipart parts by name. */
    val parts: Map<String, Part> by lazy { if (isMultipart) multipart(header("Content-Type"), body) else emptyMap() }
    /** The JSON body; for multipart, its text parts. */
    val json: JSONObject by lazy {
        when {
            isMultipart -> JSONObject().apply { parts.values.filter { it.filename == null }.forEach { put(it.name, String(it.bytes, Charsets.UTF_8)) } }
            body.isEmpty() -> JSONObject()
            else -> try { JSONObject(String(body, Charsets.UTF_8)) } catch (e: Exception) { fail(422, "The request body must be a JSON object.") }
        }
    }

    fun header(name: String): String = ex.requestHeaders.getFirst(name) ?: ""
    fun cookie(name: String): String? = header("Cookie").split(';').map { it.trim() }
        .firstOrNull { it.startsWith("$name=") }?.substringAfter('=')
    /** A numeric path parameter; anything else is not found. */
    fun id(name: String = "id"): Int = params[name]?.toIntOrNull() ?: fail(404, "Not found.")
    fun q(name: String): String = query[name].orEmpty().trim()
    /** A numeric query parameter, [def] when absent; not a number is 422. */
    fun qint(name: String, def: Int): Int =
        q(name).let { if (it.isEmpty()) def else it.toIntOrNull() ?: fail(422, "$name must be a whole number.") }
}

/** Splits a multipart/form-data body at the boundary named in [contentType]. */
internal fun multipart(contentType: String, body: ByteArray): Map<String, Part> {
    val b = Regex("boundary=\"?([^\";]+)\"?").find(contentType)?.groupValues?.get(1) ?: fail(422, "Missing multipart boundary.")
    val first = "--$b".toByteArray()
    val next = "\r\n--$b".toByteArray()
    val out = mutableMapOf<String, Part>()
    var pos = indexOf(body, first, 0).takeIf { it >= 0 } ?: fail(422, "Malformed multipart body.")
    pos += first.size
    while (pos + 1 < body.size && !(body[pos] == '-'.code.toByte() && body[pos + 1] == '-'.code.toByte())) {
        val start = pos + 2
        val end = indexOf(body, next, start).takeIf { it >= 0 } ?: fail(422, "Malformed multipart body.")
        val headEnd = indexOf(body, "\r\n\r\n".toByteArray(), start).takeIf { it in 0..end } ?: fail(422, "Malformed multipart body.")
        val head = String(body, start, headEnd - start, Charsets.UTF_8).lines()
        val disp = head.firstOrNull { it.startsWith("Content-Disposition", true) }.orEmpty()
        val name = Regex("[; ]name=\"([^\"]*)\"").find(disp)?.groupValues?.get(1).orEmpty()
        val filename = Regex("filename=\"([^\"]*)\"").find(disp)?.groupValues?.get(1)
        val type = head.firstOrNull { it.startsWith("Content-Type", true) }?.substringAfter(':')?.trim() ?: "text/plain"
        out[name] = Part(name, filename, type, body.copyOfRange(headEnd + 4, end))
        pos = end + next.size
    }
    return out
}

private fun indexOf(hay: ByteArray, needle: ByteArray, from: Int): Int {
    outer@ for (i in from..hay.size - needle.size) {
        for (j in needle.indices) if (hay[i + j] != needle[j]) continue@outer
        return i
    }
    return -1
}

/** An HttpServer on 127.0.0.1 with an ephemeral port, answering on daemon threads named [name]. */
internal fun serve(name: String, handle: (HttpExchange) -> Unit): Pair<HttpServer, ExecutorService> {
    val p = Executors.newCachedThreadPool { r -> Thread(r, name).apply { isDaemon = true } }
    val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    s.createContext("/") { handle(it) }
    s.executor = p
    s.start()
    return s to p
}
