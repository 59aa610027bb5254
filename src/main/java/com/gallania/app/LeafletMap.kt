package com.gallania.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.ArrayList
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Leaflet map page that runs inside the WebView: the property is the red
 * pin, the user is the blue dot, fit() brings the route and both markers into
 * view (fitBounds with 60 padding), and setSat() switches between the
 * OpenStreetMap and Esri imagery tile layers. The Leaflet script and styles
 * are inlined in place of __JS__ / __CSS__. Dragging and zoom gestures are on
 * only when `interactive` is set. The page reports back via LS (see MapBridge).
 */
private fun mapHtml(
    lat: Double, lng: Double, interactive: Boolean, js: String, css: String,
): String {
    // Inserted into the options object as bare JS boolean literals.
    val drag = if (interactive) "true" else "false"
    // The JS is spliced in last, so the large script text is never searched for the CSS
    // placeholder. $lat/$lng are Double.toString output; forms like "1.0E-5" are valid JS numbers
    // too.
    return """
<!doctype html><html><head><meta name="viewport" content="width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no">
<style>__CSS__</style>
<style>
html,body,#m{height:100%;margin:0;background:#e8efe9}
.pin{position:relative;width:26px;height:26px;border-radius:50% 50% 50% 0;background:#d93025;transform:rotate(-45deg);border:2px solid #fff;box-shadow:0 2px 6px rgba(0,0,0,.4)}
.pin:after{content:'';position:absolute;width:8px;height:8px;background:#fff;border-radius:50%;left:7px;top:7px}
.me{width:16px;height:16px;border-radius:50%;background:#1a73e8;border:3px solid #fff;box-shadow:0 0 0 3px rgba(26,115,232,.35)}
.leaflet-control-attribution{font-size:9px}
</style></head><body><div id="m"></div>
<script>__JS__</script>
<script>
var P=[$lat,$lng],map=null,route=null,me=null,street=null,sat=null,isSat=false;
function pinIcon(){return L.divIcon({className:'',html:'<div class="pin"></div>',iconSize:[26,26],iconAnchor:[13,26]});}
function init(){
  map=L.map('m',{zoomControl:false,dragging:$drag,touchZoom:$drag,doubleClickZoom:$drag,scrollWheelZoom:false,boxZoom:false,keyboard:false,tap:false}).setView(P,17);
  street=L.tileLayer('${MapServices.tiles}/{z}/{x}/{y}.png',{maxZoom:19,attribution:'&copy; OpenStreetMap'});
  sat=L.tileLayer('${MapServices.imagery}/ArcGIS/rest/services/World_Imagery/MapServer/tile/{z}/{y}/{x}',{maxZoom:19,maxNativeZoom:18,attribution:'Imagery &copy; Esri'});
  street.addTo(map);
  L.marker(P,{icon:pinIcon()}).addTo(map);
  if(window.LS){LS.onReady();}
}
function setSat(on){
  if(!map||on===isSat){return;}
  isSat=on;
  if(on){map.removeLayer(street);sat.addTo(map);}else{map.removeLayer(sat);street.addTo(map);}
}
function setRoute(c){
  if(route){map.removeLayer(route);route=null;}
  route=L.polyline(c.map(function(p){return [p[1],p[0]];}),{color:'#0e7c56',weight:6,opacity:0.9}).addTo(map);
  fit();
}
function clearRoute(){if(route){map.removeLayer(route);route=null;}}
function setMe(a,b){
  if(me){map.removeLayer(me);}
  me=L.marker([a,b],{icon:L.divIcon({className:'',html:'<div class="me"></div>',iconSize:[16,16],iconAnchor:[8,8]})}).addTo(map);
}
function fit(){
  var b=L.latLngBounds([P]);
  var more=false;
  if(route){b.extend(route.getBounds());more=true;}
  if(me){b.extend(me.getLatLng());more=true;}
  if(more){map.fitBounds(b,{padding:[60,60]});}else{map.setView(P,17);}
}
function zoom(d){map.setZoom(map.getZoom()+d);}
function center(a,b){map.setView([a,b],17);}
if(typeof L==='undefined'){if(window.LS){LS.onFail();}}else{init();}
</script></body></html>
""".replace("__CSS__", css).replace("__JS__", js)
}

/**
 * The map, rendered in a WebView. `configure` runs on the new WebView before
 * the page loads; `onReady` / `onFail` are called by the page through LS.
 */
@Composable
fun LeafletMap(
    lat: Double,
    lng: Double,
    interactive: Boolean,
    modifier: Modifier = Modifier,
    configure: WebView.() -> Unit = {},
    onReady: () -> Unit = {},
    onFail: () -> Unit = {},
) {
    // The factory is remembered per position, gesture mode and callbacks.
    val factory = remember(interactive, onReady, onFail, configure, lat, lng) {
        { context: Context ->
            val appCtx = context.applicationContext
            WebView(context).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                setBackgroundColor(0xFFE8EFE9.toInt())
                if (interactive) {
                    // Keep pinch/pan from scrolling the host scroll view.
                    setOnTouchListener { v, _ ->
                        v.parent?.requestDisallowInterceptTouchEvent(true); false
                    }
                }
                // The bridge is registered before the page loads, so window.LS exists when the
                // page script checks it.
                addJavascriptInterface(MapBridge(this, onReady, onFail), "LS")
                // Only a failure of the page itself counts as a map failure; saved tiles are served from the device.
                webViewClient = LeafletWebViewClient(onFail, appCtx)
                // This runs after the bridge and client are set and before loading, so it can
                // replace either one.
                configure()
                // The page is built locally and loaded under a fixed base URL.
                loadDataWithBaseURL(
                    "https://app.example/",
                    mapHtml(lat, lng, interactive, MapAssets.js(appCtx), MapAssets.css(appCtx)),
                    "text/html", "utf-8", null,
                )
            }
        }
    }
    AndroidView(
        factory = factory,
        modifier = modifier,
    )
}

// ═══════════════════════════════════════════════════════════════════════
// Geocoding + routing helpers
// ═══════════════════════════════════════════════════════════════════════

private fun httpGet(url: String): String {
    val conn = URL(url).openConnection() as HttpURLConnection
    try {
        conn.connectTimeout = 15000
        conn.readTimeout = 25000
        conn.setRequestProperty("User-Agent", "ExampleApp/1.8.3 (support@app.example)")
        conn.setRequestProperty("Accept", "application/json")
        // A non-2xx status throws before the body is read, and disconnect still runs in finally.
        if (conn.responseCode !in 200..299) throw Exception("HTTP ${conn.responseCode}")
        return conn.inputStream.bufferedReader().use { it.readText() }
    } finally {
        conn.disconnect()
    }
}

/** First Nominatim match for `query` as (lat, lon); null when nothing is found. */
internal fun geocode(query: String): Pair<Double, Double>? {
    val json = httpGet(
        "${MapServices.geocoder}/search?format=json&limit=1&q=" +
            URLEncoder.encode(query, "UTF-8")
    )
    val arr = JSONArray(json)
    if (arr.length() == 0) return null
    val o = arr.getJSONObject(0)
    // Nominatim returns coordinates as strings. A non-numeric value throws NumberFormatException.
    return o.getString("lat").toDouble() to o.getString("lon").toDouble()
}

/**
 * Up to five Nominatim matches for `query`, narrowed by the place `near` when it is given, each as
 * "lat" and "lng" (Double) and "name" (String). A failed lookup gives an empty list.
 */
internal fun geocodeAll(query: String, near: String): List<Map<String, Any>> = try {
    val q = if (near.isBlank()) query else "$query, $near"
    val arr = JSONArray(httpGet("${MapServices.geocoder}/search?format=json&limit=5&q=" + URLEncoder.encode(q, "UTF-8")))
    List(arr.length()) { i ->
        val o = arr.getJSONObject(i)
        mapOf("lat" to o.getString("lat").toDouble(), "lng" to o.getString("lon").toDouble(), "name" to o.optString("display_name"))
    }
} catch (e: Exception) { emptyList() }

/**
 * Builds one readable instruction from an OSRM step. Every step except the
 * arrival gets its distance appended.
 */
private fun stepText(type: String, mod: String, name: String, exit: Int, dist: Double): String {
    val road = if (name.isBlank()) "" else " onto $name"
    val text = when {
        type == "arrive" -> "You have arrived at the property"
        type == "depart" -> if (name.isBlank()) "Start your journey" else "Start on $name"
        // The U-turn check reads the modifier before any type check, so a U-turn with any type,
        // turn or continue included, gets the U-turn text. Keep it above the type branches.
        mod == "uturn" -> "Make a U-turn$road"
        type == "turn" -> "Turn $mod$road"
        type == "end of road" -> "At the end of the road, turn $mod$road"
        type == "fork" -> "Keep $mod at the fork$road"
        type == "merge" -> "Merge$road"
        type == "on ramp" -> "Take the ramp$road"
        type == "off ramp" -> "Take the exit$road"
        type == "roundabout" || type == "rotary" || type == "roundabout turn" ->
            (if (exit > 0) "At the roundabout, take exit $exit" else "Enter the roundabout") +
                (if (name.isBlank()) "" else " onto $name")
        else -> if (name.isBlank()) "Continue straight" else "Continue on $name"
    }
    // Arrival has no distance. The other steps look like "Turn left onto Main St  ·  350 m".
    return if (type == "arrive") text else "$text  ·  ${fmtDistance(dist)}"
}

/**
 * Fetches the route for one travel mode, with its geometry and the
 * turn-by-turn step list.
 */
internal fun fetchRoute(mode: String, from: Pair<Double, Double>, to: Pair<Double, Double>): RouteInfo {
    // Any mode other than walk or bike uses the car profile.
    val profile = when (mode) { "walk" -> "routed-foot"; "bike" -> "routed-bike"; else -> "routed-car" }
    // OSRM takes each point as longitude,latitude while these pairs are (lat, lon), so each pair
    // is written second value first. The profile comes from the path prefix; the "driving" segment
    // stays the same for every mode.
    val url = "${MapServices.routing}/$profile/route/v1/driving/" +
        "${from.second},${from.first};${to.second},${to.first}" +
        "?overview=full&geometries=geojson&steps=true"
    val o = JSONObject(httpGet(url))
    // A missing "code" reads as "" and also throws.
    if (o.optString("code") != "Ok") throw Exception("No route")
    // Only the first route is used, and "via" comes from the first leg's summary only.
    val r = o.getJSONArray("routes").getJSONObject(0)
    val legs = r.optJSONArray("legs")
    val via = legs?.optJSONObject(0)?.optString("summary").orEmpty()
    val steps = ArrayList<String>()
    if (legs != null) {
        for (l in 0 until legs.length()) {
            val stepArr = legs.getJSONObject(l).optJSONArray("steps") ?: continue
            for (s in 0 until stepArr.length()) {
                val step = stepArr.getJSONObject(s)
                val man = step.optJSONObject("maneuver")
                steps.add(stepText(
                    man?.optString("type").orEmpty(),
                    man?.optString("modifier").orEmpty(),
                    step.optString("name"), man?.optInt("exit", 0) ?: 0,
                    step.optDouble("distance", 0.0),
                ))
            }
        }
    }
    // The route is required to have distance (m), duration (s) and geometry; if any is missing, a
    // JSONException is thrown.
    return RouteInfo(r.getDouble("distance"), r.getDouble("duration"), via,
        r.getJSONObject("geometry").getJSONArray("coordinates").toString(), steps)
}

private fun routeFile(ctx: Context, mode: String, to: Pair<Double, Double>): File {
    val dir = File(ctx.filesDir, "routes").apply { mkdirs() }
    // US formatting always, so the file name doesn't depend on the device locale.
    val key = String.format(Locale.US, "%.4f_%.4f", to.first, to.second)
    return File(dir, "${mode}_$key.json")
}

internal fun saveRoute(ctx: Context, mode: String, to: Pair<Double, Double>, r: RouteInfo) {
    try {
        // These keys must match the ones savedRoute reads.
        val o = JSONObject().put("m", r.meters).put("s", r.seconds).put("via", r.via)
            .put("c", r.coords).put("steps", JSONArray(r.steps))
        routeFile(ctx, mode, to).writeText(o.toString())
    } catch (e: Exception) { /* non-fatal */ }
}

/**
 * An unreadable or malformed file is treated the same as a missing one and yields null.
 */
internal fun savedRoute(ctx: Context, mode: String, to: Pair<Double, Double>): RouteInfo? = try {
    val f = routeFile(ctx, mode, to)
    if (!f.exists()) null else {
        val o = JSONObject(f.readText())
        val arr = o.optJSONArray("steps")
        val steps = ArrayList<String>()
        if (arr != null) for (i in 0 until arr.length()) steps.add(arr.getString(i))
        // The final true marks the route as loaded from the cache. A missing "via" becomes "" and
        // missing steps become an empty list.
        RouteInfo(o.getDouble("m"), o.getDouble("s"), o.optString("via"),
            o.getString("c"), steps, true)
    }
} catch (e: Exception) { null }

// ── Formatting ────────────────────────────────────────────────────────

internal fun fmtDistance(m: Double): String =
    if (m < 1000) "${m.toInt()} m" else String.format(Locale.US, "%.1f km", m / 1000)

internal fun fmtTime(s: Double): String {
    // Rounds to the nearest minute. 3570 s gives "1 h 0 min", 29 s gives "0 min" and 90 s gives "2
    // min".
    val mins = Math.round(s / 60.0).toInt()
    return if (mins < 60) "$mins min" else "${mins / 60} h ${mins % 60} min"
}

/**
 * Either fine or coarse permission is enough.
 */
internal fun hasLocationPermission(ctx: Context): Boolean =
    ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
