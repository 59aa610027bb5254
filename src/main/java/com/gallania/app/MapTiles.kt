/*
 * Keeps a file cache of street-map and satellite tiles in the app's files directory, and downloads
 * a tile only when no non-empty cached copy exists. load turns a tile URL into a flat file name,
 * then either returns the cached bytes or fetches them over HTTP and stores them through a
 * temporary file. saveArea converts a box of about 1.5 km around a point into Web Mercator tile
 * ranges for zoom 13 to 18. It builds one street URL and one imagery URL per tile, then loads them
 * four at a time on the IO dispatcher. isTile tells callers whether a URL belongs to either tile
 * host.
 */
package com.gallania.app

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.PI
import kotlin.math.floor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

/** Offline map tiles — OpenStreetMap and satellite tiles cached in app storage. */
object MapTiles {
    /**
     * mkdirs runs on every call and does nothing when the directory already exists.
     */
    private fun dir(ctx: Context): File = File(ctx.filesDir, "maptiles").apply { mkdirs() }

    /**
     * The trailing slash means only paths under the two hosts match, not a host name that merely
     * starts the same way.
     */
    fun isTile(url: String) =
        url.startsWith("${MapServices.tiles}/") || url.startsWith("${MapServices.imagery}/")

    private fun fileFor(ctx: Context, url: String) =
        File(dir(ctx), url.removePrefix("https://").replace(Regex("[^A-Za-z0-9._-]"), "_"))

    /** Tile bytes — from the local store, downloading once if needed. */
    fun load(ctx: Context, url: String): ByteArray? {
        val f = fileFor(ctx, url)
        // A zero-length file counts as missing and is downloaded again. A failed read returns null
        // and does not fall back to the network.
        if (f.exists() && f.length() > 0) return try { f.readBytes() } catch (_: Exception) { null }
        return try {
            val conn = URL(url).openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = 12000
                conn.readTimeout = 20000
                conn.setRequestProperty("User-Agent", "GallaNiaApp/1.8.3 (support@rentals.example)")
                conn.setRequestProperty("Referer", "https://rentals.example/")
                // A non-2xx response returns null and caches nothing; the finally block still
                // disconnects.
                if (conn.responseCode !in 200..299) return null
                val bytes = conn.inputStream.use { it.readBytes() }
                // An empty body is returned to the caller but never written to disk.
                if (bytes.isNotEmpty()) {
                    val tmp = File(f.path + ".tmp")
                    tmp.writeBytes(bytes); tmp.renameTo(f)
                }
                bytes
            } finally { conn.disconnect() }
        } catch (_: Exception) { null }
    }

    /**
     * Longitude to tile column. At z = 13, n = 8192, so lon 0 gives floor(180/360 × 8192) = 4096.
     * Clamping keeps lon 180 inside 0..n-1.
     */
    private fun tx(lon: Double, z: Int): Int {
        val n = 1 shl z
        return floor((lon + 180.0) / 360.0 * n).toInt().coerceIn(0, n - 1)
    }
    private fun ty(lat: Double, z: Int): Int {
        val n = 1 shl z
        // Latitude is clamped to ±85° because tan and sec grow without bound near the poles. Rows
        // increase southward.
        val r = Math.toRadians(lat.coerceIn(-85.0, 85.0))
        val y = (1.0 - Math.log(Math.tan(r) + 1.0 / Math.cos(r)) / PI) / 2.0 * n
        return floor(y).toInt().coerceIn(0, n - 1)
    }

    /** Download a square of map tiles centred on lat/lng (~1.5km around). progress(done, total). */
    suspend fun saveArea(ctx: Context, lat: Double, lng: Double, progress: (Int, Int) -> Unit): Int {
        val list = mutableListOf<String>()
        // Map style + satellite view for zoom 13–18, ~1.5km around the point.
        val radiusM = 1500.0
        // A degree of latitude is about 111320 m. A degree of longitude shrinks with cos(lat), so
        // lngDelta widens away from the equator.
        val latDelta = radiusM / 111320.0
        val lngDelta = radiusM / (111320.0 * Math.cos(Math.toRadians(lat)))
        for (z in 13..18) {
            val x0 = tx(lng - lngDelta, z); val x1 = tx(lng + lngDelta, z)
            // The northern edge (lat + delta) gives the smaller row, so y0..y1 runs upward and is
            // not empty.
            val y0 = ty(lat + latDelta, z); val y1 = ty(lat - latDelta, z)
            for (x in x0..x1) for (y in y0..y1) {
                list.add("${MapServices.tiles}/$z/$x/$y.png")
                list.add("${MapServices.imagery}/ArcGIS/rest/services/World_Imagery/MapServer/tile/$z/$y/$x")
            }
        }
        val total = list.size; var done = 0; var saved = 0
        withContext(Dispatchers.IO) {
            // Each batch of four runs concurrently. progress is called on an IO thread after each
            // batch, not on the caller's thread.
            for (chunk in list.chunked(4)) {
                val results = chunk.map { u -> async { load(ctx, u) != null } }.awaitAll()
                // Counts every tile that load returned non-null, so tiles that were already cached
                // are included.
                saved += results.count { it }
                done += chunk.size; progress(done, total)
            }
        }
        return saved
    }
}
