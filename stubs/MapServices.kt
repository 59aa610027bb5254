// Stand-in for the map's outside services (tile servers, geocoder, router) for tests: one small server on 127.0.0.1.
package com.gallania.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import javax.imageio.ImageIO
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Map services on 127.0.0.1 (ephemeral port), each under its own base address:
 * - [tiles] and [imagery]: any tile path answers the same one-colour 256x256 PNG;
 * - [geocoder]: `/search?q=..&limit=..` finds the cities, listing areas and addresses of the backend's data
 *   (a city at the mean of its listings), answering `[{"lat":"..","lon":"..","display_name":".."}]`;
 * - [routing]: `/{routed-car|routed-foot|routed-bike}/route/v1/driving/lon,lat;lon,lat` answers a straight-line
 *   route: haversine distance, duration at 40 / 5 / 15 km/h, a depart and an arrive step.
 */
class MapServers(store: Store = Store(Backend.seed())) {
    private class Place(val name: String, val lat: Double, val lng: Double)

    private val places: List<Place> = synchronized(store) {
        val located = store.listings.filter { it.lat != null && it.lng != null }
        fun mean(ls: List<Store.Listing>, name: String) = Place(name, ls.map { it.lat!! }.average(), ls.map { it.lng!! }.average())
        located.groupBy { it.city }.map { (city, ls) -> mean(ls, city) } +
            located.filter { it.area.isNotBlank() }.groupBy { "${it.area}, ${it.city}" }.map { (name, ls) -> mean(ls, name) } +
            located.filter { it.address.isNotBlank() }.map { Place("${it.address}, ${it.city}", it.lat!!, it.lng!!) }
    }
    private val png: ByteArray = ByteArrayOutputStream().also { out ->
        val img = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { color = Color(0xE8, 0xEF, 0xE9); fillRect(0, 0, 256, 256); dispose() }
        ImageIO.write(img, "png", out)
    }.toByteArray()

    var url = ""
        private set
    val tiles get() = "$url/tiles"
    val imagery get() = "$url/imagery"
    val geocoder get() = "$url/geocoder"
    val routing get() = "$url/routing"
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    fun start(): MapServers {
        val (s, p) = serve("map-stand-in") { handle(it) }
        server = s; pool = p
        url = "http://127.0.0.1:${s.address.port}"
        return this
    }

    fun stop() {
        server?.stop(0); pool?.shutdownNow()
        server = null; pool = null
    }

    private fun handle(ex: HttpExchange) {
        try {
            val segs = ex.requestURI.rawPath.split('/').filter { it.isNotEmpty() }
            val (status, type, bytes) = when (segs.firstOrNull()) {
                "tiles", "imagery" -> Triple(200, "image/png", png)
                "geocoder" -> Triple(200, "application/json", search(ex.requestURI.rawQuery.orEmpty()).toString().toByteArray())
                "routing" -> route(segs)?.let { Triple(200, "application/json", it.toString().toByteArray()) }
                    ?: Triple(400, "application/json", """{"code":"InvalidUrl","message":"Bad route request"}""".toByteArray())
                else -> Triple(404, "text/plain", "Not found".toByteArray())
            }
            ex.responseHeaders.set("Content-Type", type)
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.write(bytes)
        } catch (e: Exception) {
            // the client went away
        } finally {
            ex.close()
        }
    }

    private fun search(rawQuery: String): JSONArray {
        val query = rawQuery.split('&').associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val q = query["q"].orEmpty().trim().lowercase()
        // A real geocoder searches map data at large, but this stub knows only the place names
        // built from the seed listings and matches q as a lower-case substring, so "lek" finds
        // every such name containing it, 10 at most unless limit gives a number.
        val hits = if (q.isEmpty()) emptyList() else places.filter { it.name.lowercase().contains(q) }
        return JSONArray(hits.take(query["limit"]?.toIntOrNull() ?: 10).map {
            JSONObject().put("lat", it.lat.toString()).put("lon", it.lng.toString()).put("display_name", it.name)
        })
    }

    private fun route(segs: List<String>): JSONObject? {
        if (segs.size != 6 || segs[2] != "route") return null
        val kmh = when (segs[1]) { "routed-car" -> 40.0; "routed-foot" -> 5.0; "routed-bike" -> 15.0; else -> return null }
        val pts = URLDecoder.decode(segs[5], "UTF-8").split(';').map { p -> p.split(',').map { it.toDouble() } }
        if (pts.size != 2 || pts.any { it.size != 2 }) return null
        val (from, to) = pts
        val metres = haversine(from[1], from[0], to[1], to[0])
        // A real router follows roads and its own speed data, but here the duration is the
        // straight-line metres over a fixed speed: 10,000 m by car at 40 km/h (11.11 m/s) gives
        // 900 s.
        val seconds = metres / (kmh / 3.6)
        val steps = JSONArray()
            .put(JSONObject().put("name", "").put("distance", metres).put("duration", seconds)
                .put("maneuver", JSONObject().put("type", "depart").put("location", JSONArray(from))))
            .put(JSONObject().put("name", "").put("distance", 0).put("duration", 0)
                .put("maneuver", JSONObject().put("type", "arrive").put("location", JSONArray(to))))
        val leg = JSONObject().put("summary", "straight line").put("distance", metres).put("duration", seconds).put("steps", steps)
        val r = JSONObject().put("distance", metres).put("duration", seconds)
            .put("geometry", JSONObject().put("type", "LineString").put("coordinates", JSONArray().put(JSONArray(from)).put(JSONArray(to))))
            .put("legs", JSONArray().put(leg))
        return JSONObject().put("code", "Ok").put("routes", JSONArray().put(r))
    }

    private fun haversine(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1); val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2) * sin(dLng / 2)
        return 6_371_000.0 * 2 * atan2(sqrt(a), sqrt(1 - a))
    }
}
