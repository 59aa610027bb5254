/*
 * Renders the directions sheet for one map target, reading and writing screen state through
 * holders the caller passes in, so helper functions given the same holders update what this sheet
 * shows. Content picks one of three panels: a route summary when a route exists; an idle panel
 * offering device location, a typed starting address, or an error with retry; or a progress row
 * while locating or routing. Below it come the optional step list, any notice, and buttons that
 * save the area offline or hand off to navigation and Maps. Travel mode, origin and destination
 * from the shared state feed every hand-off.
 */
package com.gallania.app

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsBike
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.DirectionsTransit
import androidx.compose.material.icons.filled.DirectionsWalk
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keeps MutableState references rather than plain values, so writes made here and writes made by
 * askLocation, saveOfflineArea and DirectionsToggleLabel, which receive the raw holders, all reach
 * the state the composition reads.
 */
internal class MapScreenBody(
    val context: Context,
    val scope: CoroutineScope,
    val target: MapTarget,
    private val modeState: MutableState<String>,
    private val destState: MutableState<Pair<Double, Double>?>,
    private val originState: MutableState<Pair<Double, Double>?>,
    private val routeState: MutableState<RouteInfo?>,
    private val originLabelState: MutableState<String>,
    private val noticeState: MutableState<String>,
    private val routingState: MutableState<Boolean>,
    private val locatingState: MutableState<Boolean>,
    private val routeErrorState: MutableState<String>,
    private val retryState: MutableIntState,
    private val rationaleState: MutableState<Boolean>,
    private val startTextState: MutableState<String>,
    private val showStepsState: MutableState<Boolean>,
    private val savingState: MutableState<Boolean>,
    private val saveMsgState: MutableState<String>,
) {
    /**
     * The val delegates (dest, routing, routeError) are only read in this class, so their values
     * change only through code holding the underlying holders.
     */
    var mode by modeState
    val dest by destState
    var origin by originState
    var route by routeState
    var originLabel by originLabelState
    var notice by noticeState
    val routing by routingState
    var locating by locatingState
    val routeError by routeErrorState
    var retry by retryState
    var startText by startTextState
    var showSteps by showStepsState
    var saving by savingState
    var saveMsg by saveMsgState

    @Composable
    fun Content() {
        // heightIn caps the sheet at 520dp and verticalScroll lets taller content scroll inside
        // that cap. The padding placed after verticalScroll pads the scrolled content, and
        // navigationBarsPadding keeps the last button above the system bar with 14dp more below
        // it.
        Column(
            modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 520.dp)
                    .imePadding()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp)
                    .padding(top = 12.dp)
                    .navigationBarsPadding()
                    .padding(bottom = 14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // grab handle
            Box(
                modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .width(40.dp)
                        .height(4.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(Brand.line)
            )

            Text("Directions", color = Brand.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)

            // mode chips
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Mode is kept as a string; only "drive", "walk" and "bike" are set here, and the
                // summary icon below treats every value other than walk and bike as driving.
                ModeChip(Icons.Filled.DirectionsCar, "Drive", mode == "drive", Modifier.weight(1f)) {
                    mode = "drive"
                }
                ModeChip(Icons.Filled.DirectionsWalk, "Walk", mode == "walk", Modifier.weight(1f)) {
                    mode = "walk"
                }
                ModeChip(Icons.Filled.DirectionsBike, "Cycle", mode == "bike", Modifier.weight(1f)) {
                    mode = "bike"
                }
                // Never shows as selected and never changes mode, so the in-app summary keeps its
                // current mode. When the address is blank, the area is passed instead.
                ModeChip(Icons.Filled.DirectionsTransit, "Transit", false, Modifier.weight(1f)) {
                    // Transit isn't routed in-app; hand off with the current starting point.
                    openDirections(
                        context,
                        dest,
                        target.address.ifBlank { target.area },
                        "transit",
                        origin,
                        false
                    )
                }
            }

            // Copied to a local because a delegated property cannot be smart-cast to non-null. The
            // when checks route first, so an existing route is shown even while routing or
            // locating is true.
            val r = route
            when {
                r != null -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            when (mode) {
                                "walk" -> Icons.Filled.DirectionsWalk
                                "bike" -> Icons.Filled.DirectionsBike
                                else -> Icons.Filled.DirectionsCar
                            },
                            contentDescription = null,
                            modifier = Modifier.size(28.dp),
                            tint = Brand.primary
                        )
                        Column(Modifier
                                .weight(1f)
                                .padding(start = 12.dp)) {
                            Text(
                                "${fmtTime(r.seconds)}  (${fmtDistance(r.meters)})",
                                color = Brand.ink,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold
                            )
                            // For example, saved = true and via = "A1" with originLabel "Home"
                            // gives "Saved route (offline) · via A1 · from Home"; with saved false
                            // and a blank via the line is just "from Home".
                            val tag = (if (r.saved) "Saved route (offline) · " else "") +
                                    (if (r.via.isNotBlank()) "via ${r.via} · " else "")
                            Text(
                                "${tag}from $originLabel",
                                color = Brand.muted,
                                fontSize = 13.sp,
                                maxLines = 1
                            )
                        }
                        // Clearing origin, route and notice brings back the idle panel, provided
                        // routing and locating are both false.
                        TextButton(onClick = { origin = null; route = null; notice = "" }) {
                            Text(
                                "Change starting point"
                            )
                        }
                    }
                }
                !routing && !locating -> {
                    if (routeError.isNotEmpty()) {
                        Text(routeError, color = Brand.danger, fontSize = 14.sp)
                        // Only increments the counter; this class never reads retry for anything
                        // else, so any rerun depends on code observing retryState.
                        TextButton(onClick = { retry = retry + 1 }) {
                            Text(
                                "Retry"
                            )
                        }
                    } else {
                        Text(
                            "See the distance and travel time from where you are.",
                            color = Brand.muted,
                            fontSize = 14.sp
                        )
                        // Passes the raw holders so the location request can set locating, notice,
                        // origin, its label and the rationale flag directly.
                        PrimaryButton(
                            "Use my location",
                            onClick = {
                                askLocation(
                                    context, scope, locatingState, noticeState, originState, originLabelState,
                                    rationaleState
                                )
                            },
                            modifier = Modifier.fillMaxWidth(),
                            icon = Icons.Filled.MyLocation
                        )
                        LsField(
                            value = startText,
                            onValueChange = { startText = it },
                            placeholder = "Or type a starting address",
                            trailingIcon = Icons.Filled.Search,
                            content = {
                                // Search a starting point -> direct point-to-point route
                                if (startText.length >= 3) {
                                    // Keyed on startText, so each edit cancels the previous effect
                                    // and restarts the 450ms wait, acting as a debounce. Dropping
                                    // below three characters removes the effect and cancels any
                                    // pending wait.
                                    LaunchedEffect(startText) {
                                        delay(450)
                                        val q = startText
                                        // The lookup runs in the outer scope rather than the
                                        // effect, so typing after the wait ends does not cancel a
                                        // lookup already started.
                                        scope.launch {
                                            // geocodeAll runs on the IO dispatcher, and only the
                                            // first result is used; an empty list leads to the
                                            // notice branch.
                                            val found = withContext(Dispatchers.IO) {
                                                geocodeAll(q, "")
                                            }
                                            val first = found.firstOrNull()
                                            if (first != null) {
                                                locating = true
                                                notice = ""
                                                origin = Pair(first["lat"] as Double, first["lng"] as Double)
                                                // A missing name, or one that is not a String, falls
                                                // back to "Starting point".
                                                originLabel = first["name"] as? String ?: "Starting point"
                                                // Clearing the field also drops its length below
                                                // three, so the search effect leaves the
                                                // composition.
                                                startText = ""
                                                locating = false
                                            } else {
                                                // This notice is shown in the danger color further
                                                // down. It is cleared again by a successful search
                                                // or by changing the starting point.
                                                notice = "No starting place found."
                                            }
                                        }
                                    }
                                }
                            })
                    }
                }
                else -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(22.dp),
                            color = Brand.primary,
                            strokeWidth = 2.dp
                        )
                        // Locating wins over routing when both are true.
                        val busy = if (locating) "  Finding your location…" else "  Finding the best route…"
                        Text(busy, modifier = Modifier.padding(start = 8.dp), color = Brand.muted)
                    }
                }
            }

            // Turn-by-turn steps, expandable
            val currentRoute = route
            // The steps toggle appears only for a route with at least one step, so a route without
            // steps shows just its summary.
            if (currentRoute != null && currentRoute.steps.isNotEmpty()) {
                TextButton(onClick = {
                    showSteps = !showSteps
                }) {
                    // Receives the showSteps holder itself, not the current value.
                    DirectionsToggleLabel(currentRoute, showStepsState)
                }
                if (showSteps) {
                    // Numbering is one-based: the step at index 0 is labelled "1".
                    currentRoute.steps.forEachIndexed { i, s ->
                        Row(verticalAlignment = Alignment.Top) {
                            Text((i + 1).toString(), modifier = Modifier.width(30.dp), color = Brand.primary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            Text(s, modifier = Modifier.weight(1f), color = Brand.ink, fontSize = 14.sp)
                        }
                    }
                }
            }

            if (notice.isNotEmpty()) Text(notice, color = Brand.danger, fontSize = 13.sp)

            // Caches street and satellite maps around the destination for offline use.
            OutlineButton(
                if (saving) "Saving map…" else "Save this area for offline use",
                onClick = {
                    val d = dest
                    if (d != null && !saving) {
                        // Setting saving before launching makes later taps a no-op until it
                        // clears. A null dest also does nothing. This class never sets saving back
                        // to false; that happens only through savingState in saveOfflineArea.
                        saving = true
                        // Starts the message at 0%; saveOfflineArea is given saveMsgState and
                        // savingState so it can update the progress text and release the button.
                        saveMsg = "Saving street and satellite maps… 0%"
                        // d is the non-null destination captured at tap time, so a later change to
                        // dest does not affect this save.
                        scope.launch { saveOfflineArea(context, d, saveMsgState, savingState) }
                    }
                },
                modifier = Modifier.fillMaxWidth()
            )
            // Only set at the start of a save in this class, so whatever message the save leaves
            // stays visible afterwards.
            if (saveMsg.isNotEmpty()) Text(saveMsg, color = Brand.muted, fontSize = 13.sp)

            // Hand off to turn-by-turn navigation
            PrimaryButton(
                "Start Navigation",
                onClick = {
                    openDirections(
                        context,
                        dest,
                        target.address.ifBlank { target.area },
                        mode,
                        origin,
                        true
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                icon = Icons.Filled.Navigation
            )

            // Also passes the target title; as with the other hand-offs, the area stands in for a
            // blank address.
            OutlineButton(
                "Open in Google Maps",
                onClick = {
                    openInMaps(context, dest, target.address.ifBlank { target.area }, target.title)
                },
                modifier = Modifier.fillMaxWidth())
        }
    }
}
