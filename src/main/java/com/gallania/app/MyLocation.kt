package com.gallania.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

// Result of a location lookup. `point` is set on success, `error` holds a
// friendly explanation on failure.
internal data class Fix(val point: Pair<Double, Double>? = null, val error: String = "")

// Waits for one location callback, giving up after 25 seconds with a readable error.
private suspend fun getFix(context: Context): Fix =
    withTimeoutOrNull(25_000) {
        /**
         * A fix arriving after the 25 s timeout is dropped because the continuation is already
         * cancelled; FixCallback skips any later call, since a second resume would throw.
         */
        suspendCancellableCoroutine<Fix> { cont ->
            locate(context, FixCallback(cont))
        }
    } ?: Fix(null, "Your location could not be found in time. Try again, or type a starting address.")

// Starts a lookup unless one is already running, then uses the result as the route's start.
internal fun useMyLocation(
    scope: CoroutineScope,
    locating: MutableState<Boolean>,
    notice: MutableState<String>,
    context: Context,
    origin: MutableState<Pair<Double, Double>?>,
    originLabel: MutableState<String>,
) {
    // Repeated taps while a lookup runs are ignored; the flag is cleared only when the coroutine
    // finishes.
    if (locating.value) return
    locating.value = true
    // Clears the previous failure so it is not shown during a new attempt.
    notice.value = ""
    scope.launch {
        val fix = getFix(context)
        // Cleared before branching, so both success and failure end the busy state.
        locating.value = false
        val pt = fix.point
        if (pt != null) {
            origin.value = pt
            originLabel.value = "Your location"
        } else {
            notice.value = fix.error
        }
    }
}

// Uses the location right away when permission is granted, otherwise asks for it first.
internal fun askLocation(
    context: Context,
    scope: CoroutineScope,
    locating: MutableState<Boolean>,
    notice: MutableState<String>,
    origin: MutableState<Pair<Double, Double>?>,
    originLabel: MutableState<String>,
    askPermission: MutableState<Boolean>,
) {
    if (hasLocationPermission(context)) {
        useMyLocation(scope, locating, notice, context, origin, originLabel)
    } else {
        // Only raises the flag; no lookup starts here.
        askPermission.value = true
    }
}

// Area-only targets have no address, so the area is searched instead.
internal fun openTargetInMaps(context: Context, target: MapTarget) {
    openInMaps(
        context,
        null,
        target.address.ifBlank { target.area },
        target.title,
    )
}
