/*
 * Finds the device's position and hands map requests to outside apps. locate keeps only enabled
 * providers and uses a last-known fix under a minute old. Otherwise it starts a chain where
 * locateAttempt asks one provider at a time and locateAttemptNext moves to the next index, each
 * attempt bounded by a main-thread timeout, with the result or a user-facing message passed to one
 * callback. openDirections and openInMaps build Google Maps intents or geo URIs from coordinates
 * or an encoded address, falling back to a web link. Two composables draw the round map button and
 * the travel-mode chip.
 */
package com.gallania.app

import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.os.CancellationSignal
import java.util.concurrent.Executor
import kotlin.jvm.internal.Ref

// Read the phone's current GPS/network location. First use a recent
// last-known fix, then ask each enabled provider for one fresh fix via
// LocationManagerCompat, and report when it can't be found. Every outcome
// is delivered through `done`, so the caller never hangs.
@Suppress("DEPRECATION")
internal fun locate(ctx: Context, done: (Fix) -> Unit) {
    try {
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // GPS is listed first, so it is tried before network. A provider whose enabled check
        // throws is treated as off.
        val enabledProviders = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { try { lm.isProviderEnabled(it) } catch (_: Exception) { false } }
        if (enabledProviders.isEmpty()) {
            done(Fix(null, "Location is switched off on this phone. Turn it on, or type a starting address below."))
            return
        }
        // 1. The newest last-known fix: used right away only if under a
        //    minute old, otherwise kept as the final fallback.
        val lastKnown = enabledProviders
            .mapNotNull { try { lm.getLastKnownLocation(it) } catch (_: SecurityException) { null } }
            .maxByOrNull { it.time }
        // A fix 30 s old is returned at once. A fix 90 s old goes on as staleFallback and is used
        // only if every fresh request fails.
        if (lastKnown != null && System.currentTimeMillis() - lastKnown.time < 60_000) {
            done(Fix(lastKnown.latitude to lastKnown.longitude, ""))
            return
        }
        // 2. Ask each enabled provider in turn for a current fix.
        locateAttempt(enabledProviders, lastKnown, done, Handler(Looper.getMainLooper()), lm, ContextCompat.getMainExecutor(ctx), 0)
    } catch (_: SecurityException) {
        // Catches a SecurityException thrown synchronously here, such as when the first
        // current-location request is started without permission.
        done(Fix(null, "Location permission is needed to find where you are."))
    }
}

/**
 * Runs one attempt for enabledProviders[index] and recurses through locateAttemptNext. With both
 * providers on and a stale fix, the worst case is 12 s for GPS plus 8 s for network, then the
 * stale fix.
 */
@Suppress("DEPRECATION")
private fun locateAttempt(
    enabledProviders: List<String>,
    staleFallback: Location?,
    done: (Fix) -> Unit,
    handler: Handler,
    lm: LocationManager,
    executor: Executor,
    index: Int,
) {
    // Every provider has been tried, so the stale last-known fix is returned if there is one,
    // otherwise the failure message.
    if (index >= enabledProviders.size) {
        if (staleFallback != null) done(Fix(staleFallback.latitude to staleFallback.longitude, ""))
        else done(Fix(null, "Your location could not be found. Try again outdoors, or type a starting address."))
        return
    }
    // Each attempt has its own flag, shared by its timeout and its location callback. Whichever
    // runs first sets it, and the other then does nothing.
    val fired = Ref.BooleanRef()
    val signal = CancellationSignal()
    // On timeout the pending request is cancelled through the signal before the next provider is
    // tried.
    handler.postDelayed({
        if (!fired.element) { signal.cancel(); locateAttemptNext(fired, index, enabledProviders, staleFallback, done, handler, lm, executor) }
    }, if (enabledProviders[index] == LocationManager.GPS_PROVIDER) 12_000L else 8_000L)
    // The executor and the handler both run on the main thread, so the checks of fired here and in
    // the timeout never run at the same time.
    LocationManagerCompat.getCurrentLocation(lm, enabledProviders[index], signal, executor) { fix ->
        if (!fired.element) {
            // The posted timeout is not removed. It still runs later but sees fired set and does
            // nothing. A null fix moves on to the next provider without waiting.
            if (fix != null) { fired.element = true; done(Fix(fix.latitude to fix.longitude, "")) }
            else locateAttemptNext(fired, index, enabledProviders, staleFallback, done, handler, lm, executor)
        }
    }
}

private fun locateAttemptNext(
    fired: Ref.BooleanRef,
    index: Int,
    enabledProviders: List<String>,
    staleFallback: Location?,
    done: (Fix) -> Unit,
    handler: Handler,
    lm: LocationManager,
    executor: Executor,
) {
    // Setting the flag before advancing means a null callback and a timeout from the same attempt
    // cannot both start the next attempt.
    if (fired.element) return
    fired.element = true
    locateAttempt(enabledProviders, staleFallback, done, handler, lm, executor, index + 1)
}

/**
 * Gives "lat,lng", for example 48.85 to 2.35 gives "48.85,2.35". Kotlin's Double string form
 * always uses a dot, so the comma stays unambiguous.
 */
private fun coordText(p: Pair<Double, Double>) = "${p.first},${p.second}"

// Open directions: Google Maps navigation when turn-by-turn is asked for,
// otherwise a Google Maps directions link in the browser.
fun openDirections(ctx: Context, dest: Pair<Double, Double>?, address: String, mode: String, origin: Pair<Double, Double>?, turnByTurn: Boolean) {
    // Coordinates win over the address. The address is used only when dest is null, and it is
    // URL-encoded.
    val d = dest?.let(::coordText) ?: Uri.encode(address)
    // Turn-by-turn needs the Google Maps app; if it can't be opened, the
    // directions link below is used instead.
    if (turnByTurn && mode != "transit") {
        // Transit never reaches this branch, so it always takes the web link. Unknown modes drive.
        val vehicle = when (mode) { "walk" -> "w"; "bike" -> "b"; else -> "d" }
        try {
            ctx.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=$d&mode=$vehicle"))
                    .setPackage("com.google.android.apps.maps")
            )
            return
        } catch (_: Exception) {
        }
    }
    val travel = when (mode) { "bike" -> "bicycling"; "walk" -> "walking"; "transit" -> "transit"; else -> "driving" }
    // The origin parameter is added only when an origin is known. Otherwise the link carries just
    // the destination and travel mode.
    val url = "https://www.google.com/maps/dir/?api=1&travelmode=$travel&destination=$d" +
        (origin?.let { "&origin=${coordText(it)}" } ?: "")
    openInBrowser(ctx, url)
}

// Show the place in a maps app, labeled with the title; falls back to the
// Google Maps search link in the browser.
fun openInMaps(ctx: Context, dest: Pair<Double, Double>?, address: String, title: String) {
    // With coordinates, the geo URI centres on them and labels the pin with the encoded title.
    // Without them, geo:0,0 with q searches for the address text.
    val uri = if (dest != null)
        "geo:${coordText(dest)}?q=${coordText(dest)}(${Uri.encode(title)})"
    else "geo:0,0?q=${Uri.encode(address)}"
    try {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
    } catch (_: Exception) {
        openInBrowser(ctx, "https://www.google.com/maps/search/?api=1&query=${dest?.let(::coordText) ?: Uri.encode(address)}")
    }
}

/**
 * A 48dp white circle with a 6dp shadow. The label is used only as the icon's content description.
 */
@Composable
internal fun RoundMapButton(icon: ImageVector, label: String, onClick: () -> Unit) {
    Surface(onClick = onClick, modifier = Modifier.size(48.dp), shape = CircleShape, color = Color.White, shadowElevation = 6.dp) {
        Box(contentAlignment = Alignment.Center) {
            Icon(icon, label, modifier = Modifier.size(22.dp), tint = Brand.Ink)
        }
    }
}

@Composable
internal fun ModeChip(icon: ImageVector, label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Selected chips fill with Brand.Primary and draw white content. Unselected chips are white
    // with a Brand.Line border and Brand.Ink content.
    Surface(
        onClick = onClick,
        modifier = modifier.height(48.dp),
        shape = RoundedCornerShape(24.dp),
        color = if (selected) Brand.Primary else Color.White,
        border = BorderStroke(1.dp, if (selected) Brand.Primary else Brand.Line),
    ) {
        Row(modifier = Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
            // The icon has no content description because the visible text label beside it already
            // names the mode.
            Icon(icon, null, modifier = Modifier.size(20.dp), tint = if (selected) Color.White else Brand.Ink)
            Text(label, modifier = Modifier.padding(start = 6.dp), color = if (selected) Color.White else Brand.Ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        }
    }
}
