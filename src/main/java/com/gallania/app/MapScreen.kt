/*
 * Shows one property on a live map, finds its coordinates by geocoding when the target has no pin,
 * and works out directions once a starting point is known. All screen state lives in remembered
 * holders that are passed into the helpers and into MapScreenBody, so a write from any of them
 * reruns the LaunchedEffect blocks keyed on that state. The map page is driven only through
 * evaluateJavascript. Every such call waits until both webRef (set in configure, before the page
 * loads) and mapReady (set when the page reports back through LS) are in place, because setRoute,
 * setSat and the other page functions work only after init() has run.
 */
package com.gallania.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.ZoomOutMap
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.util.Locale

@Composable
fun MapScreen(target: MapTarget, autoRoute: Boolean, onBack: () -> Unit) {
    StatusBar(false)
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // dest starts as the target's own pin, and finding is true exactly when that pin is missing,
    // so the spinner shows until the geocoding effect below finishes.
    val dest = remember { mutableStateOf(target.pin) }
    val finding = remember { mutableStateOf(target.pin == null) }
    val webRef = remember { mutableStateOf<WebView?>(null) }
    val mapReady = remember { mutableStateOf(false) }
    val mapError = remember { mutableStateOf(false) }
    // Used as the key around LeafletMap, so bumping it throws away the WebView and builds a fresh
    // one.
    val retries = remember { mutableIntStateOf(0) }
    val mode = remember { mutableStateOf("drive") }
    val origin = remember { mutableStateOf<Pair<Double, Double>?>(null) }
    val originName = remember { mutableStateOf("") }
    val route = remember { mutableStateOf<RouteInfo?>(null) }
    val routeError = remember { mutableStateOf("") }
    val fetching = remember { mutableStateOf(false) }
    // Incrementing this reruns the route effect with the same origin, destination and mode.
    val routeRetry = remember { mutableIntStateOf(0) }
    val locating = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf("") }
    val permissionRationale = remember { mutableStateOf(false) }
    val typedOrigin = remember { mutableStateOf("") }
    val satellite = remember { mutableStateOf(false) }
    val showSteps = remember { mutableStateOf(false) }
    val saveMsg = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }

    // A local snapshot lets the when branches below smart-cast dest to non-null.
    val d = dest.value

    // Finding the property pin if we do not have coordinates
    LaunchedEffect(Unit) {
        // Runs once per screen. The address is preferred and the area is the fallback. If both are
        // blank, dest stays null, and finding is still cleared, so the "could not find" branch
        // shows instead of an endless spinner.
        if (dest.value == null) {
            val query = target.address.ifBlank { target.area }
            if (query.isNotBlank()) {
                // getOrNull turns a failed request into null, the same outcome as a search with no
                // match.
                dest.value = online { geocode(query) }.getOrNull()
            }
            finding.value = false
        }
    }

    // Either permission is enough, fine or coarse, so one granted entry counts as success.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.values.any { it }) useMyLocation(scope, locating, notice, ctx, origin, originName)
        else notice.value = "Location was not allowed. You can still see the property, and type a starting address below."
    }

    // When opened for directions, ask for our location.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so when the screen opens for directions the location request is made
        // once, not on every recomposition.
        if (autoRoute) askLocation(ctx, scope, locating, notice, origin, originName, permissionRationale)
    }

    // Whenever both ends are known, work out the route. Each travel mode's route
    // is saved so that it can still be shown when loading fails.
    LaunchedEffect(origin.value, dest.value, mode.value, routeRetry.intValue) {
        // The previous route and error are cleared before anything else, so a route for the old
        // mode or origin is never shown while a new one loads. Nothing is fetched until both ends
        // are known.
        val o = origin.value; val d = dest.value
        route.value = null; routeError.value = ""
        if (o == null || d == null) return@LaunchedEffect
        fetching.value = true
        val m = mode.value
        // The route is saved only after fetchRoute succeeds. If the fetch fails, savedRoute reads
        // the file kept for this mode and this destination, rounded to four decimals, so a second
        // destination that differs by less than that shares the same saved route.
        val r = online {
            val info = fetchRoute(m, o, d)
            saveRoute(ctx, m, d, info)
            info
        }
        fetching.value = false
        // For example, offline with a saved "walk" file, the walk route is shown from the cache.
        // Offline with no file, routeError is set and route stays null.
        if (r.isSuccess) route.value = r.getOrNull()
        if (r.isFailure) {
            val cached = savedRoute(ctx, m, d)
            if (cached != null) route.value = cached
            else routeError.value =
                "No route could be loaded for this travel mode. Check your connection, try another mode, or open Google Maps."
        }
    }

    // Put the route on the map when the route or the map is ready
    LaunchedEffect(mapReady.value, webRef.value, route.value) {
        // coords is the route's GeoJSON coordinate array as text, such as [[lng,lat],...], and it
        // is pasted in directly as a JavaScript array literal. setRoute swaps each pair to lat,lng
        // and refits the view. A null route removes the line.
        val web = webRef.value; if (mapReady.value && web != null) {
            val c = route.value
            web.evaluateJavascript(if (c != null) "setRoute(${c.coords})" else "clearRoute()", null)
        }
    }

    // Switching between street and satellite view must happen inside the map.
    LaunchedEffect(mapReady.value, webRef.value, satellite.value) {
        val web = webRef.value
        // The Boolean becomes the literal true or false. A rebuilt page always starts on the
        // street layer, and because mapReady goes false and then true again after a retry, this
        // effect reapplies the user's choice.
        if (mapReady.value && web != null) web.evaluateJavascript("setSat(${satellite.value})", null)
    }

    // Show where we are on the map
    LaunchedEffect(mapReady.value, webRef.value, origin.value) {
        val web = webRef.value; val o = origin.value
        // fit() runs after setMe so the view grows to take in the blue dot along with the pin and
        // any route.
        if (mapReady.value && web != null && o != null) web.evaluateJavascript("setMe(${o.first},${o.second});fit();", null)
    }

    Column(Modifier.fillMaxSize().background(Color.White)) {

        Row(
            Modifier.fillMaxWidth().statusBarsPadding().height(56.dp).padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack, modifier = Modifier.size(48.dp)) {
                Icon(Icons.Filled.ArrowBack, contentDescription = "Back", tint = Brand.ink)
            }
            Text("Location & Directions", color = Brand.ink,
                fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        }

        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The order of the branches matters: the spinner wins while geocoding runs, then the
            // missing-pin message, then the load error, and only then the map.
            when {
                finding.value -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Brand.primary)
                }
                d == null -> Column(
                    Modifier.fillMaxSize().padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center,
                ) {
                    Text("We could not find this property on the map.", fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                    Text(target.address.ifBlank { target.area }, color = Brand.muted, textAlign = TextAlign.Center,
                        modifier = Modifier.padding(top = 6.dp, bottom = 16.dp))
                    OutlineButton("Search in Maps", onClick = {
                        openTargetInMaps(ctx, target)
                    }, modifier = Modifier.fillMaxWidth())
                }
                mapError.value -> Column(
                    Modifier.fillMaxSize().padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center,
                ) {
                    Text("The map could not load. Check your internet connection.", textAlign = TextAlign.Center)
                    // mapReady is reset so the JavaScript effects wait for the new page. The
                    // retries bump changes the key below, which recreates the WebView, and its
                    // configure lambda stores the new one in webRef.
                    PrimaryButton("Try again", onClick = { mapError.value = false; mapReady.value = false; retries.intValue++ }, modifier = Modifier.fillMaxWidth().padding(top = 16.dp))
                }
                else -> {
                    // A live tile map with pinch/scroll inside this app, rebuilt on each retry
                    key(retries.intValue) {
                        // The arguments are positional: interactive is true, configure stores the
                        // WebView, the second lambda is onReady and the third is onFail.
                        LeafletMap(
                            d.first, d.second, true,
                            Modifier.fillMaxSize(),
                            { webRef.value = this }, { mapReady.value = true }, { mapError.value = true },
                        )
                    }

                    // Property detail over the map
                    Surface(
                        modifier = Modifier.align(Alignment.TopCenter).fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                        shape = RoundedCornerShape(16.dp), color = Color.White, shadowElevation = 6.dp,
                    ) {
                        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Without a cover image the thumbnail is left out, and the text
                            // column's start padding shrinks from 12 to 4 dp.
                            if (target.cover.isNotEmpty()) {
                                AsyncImage(target.cover, contentDescription = null,
                                    contentScale = ContentScale.Crop, modifier = Modifier.size(60.dp).clip(RoundedCornerShape(12.dp)))
                            }
                            Column(Modifier.weight(1f).padding(start = if (target.cover.isNotEmpty()) 12.dp else 4.dp)) {
                                Text(target.title, color = Brand.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 2)
                                Text(target.address.ifBlank { target.area }, color = Brand.muted, fontSize = 13.sp, maxLines = 1)
                            }
                        }
                    }

                    // Floating controls on the map itself.
                    Column(
                        Modifier.align(Alignment.CenterEnd).padding(top = 60.dp, end = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // With no origin yet, this button asks for location instead. Otherwise it
                        // centres the map on the user at zoom 17 without refitting the route.
                        RoundMapButton(Icons.Filled.MyLocation, "Recenter on me") {
                            val o = origin.value
                            if (o == null) askLocation(ctx, scope, locating, notice, origin, originName, permissionRationale)
                            else webRef.value?.evaluateJavascript("center(${o.first},${o.second})", null)
                        }
                        RoundMapButton(Icons.Filled.Add, "Zoom in") {
                            webRef.value?.evaluateJavascript("zoom(1)", null)
                        }
                        RoundMapButton(Icons.Filled.Remove, "Zoom out") {
                            webRef.value?.evaluateJavascript("zoom(-1)", null)
                        }
                        RoundMapButton(Icons.Outlined.ZoomOutMap, "Route overview") {
                            webRef.value?.evaluateJavascript("fit()", null)
                        }
                        // The label names the view a tap switches to, not the view currently
                        // shown.
                        RoundMapButton(
                            Icons.Outlined.Layers,
                            if (satellite.value) "Street map" else "Satellite view",
                        ) { satellite.value = !satellite.value }
                    }

                    // Exact coordinates of the property's pin, so it can be
                    // found even when there is no address to search for. Tap
                    // to copy.
                    // Locale.US keeps a dot as the decimal separator, so the copied text stays a
                    // valid "lat, lng" pair in comma-decimal locales. Five decimals is about a
                    // metre, for example "51.50000, -0.12000".
                    val coords = "%.5f, %.5f".format(
                        Locale.US, d.first, d.second,
                    )
                    Surface(
                        onClick = {
                            try {
                                // Any exception here is swallowed, so a clipboard failure just
                                // shows no toast.
                                val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE)
                                    as ClipboardManager
                                cm.setPrimaryClip(ClipData.newPlainText("coordinates", coords))
                                Toast.makeText(ctx, "Coordinates copied", Toast.LENGTH_SHORT).show()
                            } catch (_: Exception) {}
                        },
                        modifier = Modifier.align(Alignment.BottomStart).padding(12.dp),
                        shape = RoundedCornerShape(12.dp), color = Color.White.copy(alpha = 0.94f), shadowElevation = 4.dp,
                    ) {
                        Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                            Text(coords, color = Brand.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            Text(
                                if (target.pin != null) {
                                    if (satellite.value) "Satellite view · exact pin · tap to copy" else "Exact pin · tap to copy"
                                } else "Approximate, found from the address",
                                color = Brand.muted, fontSize = 11.sp,
                            )
                        }
                    }
                }
            }
        }

        // Directions panel below the map
        Surface(
            shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
            color = Color.White,
            shadowElevation = 16.dp,
        ) {
            // The directions panel gets the same state holders, so a change it makes to mode,
            // origin or routeRetry reruns the route effect above.
            MapScreenBody(
                ctx, scope, target, mode, dest, origin, route, originName, notice, fetching, locating,
                routeError, routeRetry, permissionRationale, typedOrigin, showSteps, saving,
                saveMsg,
            ).Content()
        }
    }

    // Our own explanation is shown before the system prompt appears.
    if (permissionRationale.value) {
        // "Allow" closes this dialog and then launches the system request for both fine and coarse
        // location, which permLauncher handles. "Not now" leaves a notice that points to typing a
        // starting address instead.
        AlertDialog(
            onDismissRequest = { permissionRationale.value = false },
            confirmButton = { TextButton(onClick = { permissionRationale.value = false; permLauncher.launch(arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)) }) { Text("Allow") } },
            dismissButton = { TextButton(onClick = { permissionRationale.value = false; notice.value = "No problem. You can type a starting address below instead." }) { Text("Not now") } },
            title = { Text("Use your location?") },
            text = { Text("Your location is used to show directions to this property.") },
        )
    }
}
