/*
 * Shows a tenant dashboard built from a single JSON payload fetched through the repository:
 * summary counts, a rent totals card, one card per unit, and a button that passes a title and path
 * to the openWeb callback. Three remembered states (data, loading, error) are reset and filled by
 * load(). The content lambda is handed to Loadable together with the loading flag and error text.
 * Fields are read with the optional JSON getters, so a missing key gives a default (0 from optInt,
 * NaN from optDouble) rather than an exception.
 */
package com.gallania.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject

// Tenant summary, unit list and a shortcut to the full tenant tools.
@Composable
fun TenantsScreen(repo: Repo, onBack: () -> Unit, openWeb: (String, String) -> Unit) {
    StatusBar(false)
    val s = rememberCoroutineScope()
    val data = remember { mutableStateOf<JSONObject?>(null) }
    val loading = remember { mutableStateOf(true) }
    val err = remember { mutableStateOf("") }
    // Sets loading and clears the error before launching, so a retry hides the old message. Data
    // is not cleared, so the previous payload stays in state until a new success replaces it.
    fun load() {
        loading.value = true; err.value = ""
        s.launch {
            // On failure, friendly turns the throwable into display text and data keeps whatever
            // it held before.
            online { repo.tenants() }.onSuccess { data.value = it }.onFailure { err.value = friendly(it) }
            // Runs after either branch inside the coroutine, so loading stays true until the
            // request has finished.
            loading.value = false
        }
    }
    // The Unit key makes this run once when the screen enters composition, not on every
    // recomposition. Later reloads come only from the retry callback.
    LaunchedEffect(Unit) { load() }
    Column(Modifier.fillMaxSize().background(Brand.bg)) {
        TopBar(title = "Tenant Management", onBack = onBack)
        Loadable(loading.value, err.value, onRetry = { load() }) {
            // If data is still null or has no "summary", an empty object is used so every opt
            // getter below falls back to its default.
            val sum = data.value?.optJSONObject("summary") ?: JSONObject()
            val units = objects(data.value?.optJSONArray("units"))
            // This currency also serves as the fallback for any unit row whose own currency is
            // empty.
            val cur = sum.str("currency").ifEmpty { "NGN" }
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Each tile gets weight 1f, so the three share the row width equally. A
                    // missing count shows as "0".
                    listOf("Units" to sum.optInt("units").toString(), "Occupied" to sum.optInt("occupied").toString(),
                        "Vacant" to sum.optInt("vacant").toString()).forEach { (k,v) ->
                        Surface(Modifier.weight(1f), shape = RoundedCornerShape(16.dp), color = Color.White, shadowElevation = 1.dp) {
                            Column(Modifier.padding(12.dp)) {
                                Text(v, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                                Text(k, style = MaterialTheme.typography.labelSmall, color = Color.Gray)
                            }
                        }
                    }
                }
                // Big rent total card
                Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Brand.forest) {
                    Column(Modifier.padding(18.dp)) {
                        Text("Total rent under management", color = Color.White.copy(alpha = 0.6f), style = MaterialTheme.typography.bodySmall)
                        Spacer(Modifier.height(6.dp))
                        // When "total_rent" is absent, optDouble passes NaN to money, so the
                        // displayed text depends on how money handles NaN.
                        Text(money(sum.optDouble("total_rent"), cur), color = Color.White, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(12.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            listOf("Collected" to money(sum.optDouble("rent_collected"), cur), "Overdue" to money(sum.optDouble("rent_overdue"), cur)).forEach {
                                Column(Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).background(Color.White.copy(0.1f)).padding(10.dp)) {
                                    Text(it.first, style = MaterialTheme.typography.labelSmall, color = Color.White.copy(0.6f))
                                    Spacer(Modifier.height(2.dp))
                                    Text(it.second, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, color = Color.White)
                                }
                            }
                        }
                    }
                }
                // The summary cards above and the button below render in both branches. Only the
                // unit list is replaced by the empty state.
                if (units.isEmpty()) {
                    EmptyState("No units yet", "Add your buildings and units to track rent and leases.")
                } else {
                    units.forEach { u ->
                        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color.White, shadowElevation = 1.dp) {
                            Column(Modifier.padding(14.dp)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Column(Modifier.weight(1f)) {
                                        Text(u.str("name"), fontWeight = FontWeight.SemiBold)
                                        // Empty parts are dropped before joining, so type "Flat",
                                        // no building and location "Lekki" give "Flat · Lekki"
                                        // with no stray separator. If all three are empty, the
                                        // line is skipped.
                                        val meta = listOf(u.str("type"), u.str("building"), u.str("location")).filter { it.isNotEmpty() }.joinToString(" · ")
                                        if (meta.isNotEmpty()) Text(meta, style = MaterialTheme.typography.bodySmall, color = Color.Gray)
                                        if (u.str("tenant").isNotEmpty()) { Spacer(Modifier.height(2.dp)); Text(u.str("tenant"), style = MaterialTheme.typography.bodySmall, color = Brand.teal) }
                                    }
                                    // The label capitalises the status for display, but the colour
                                    // match uses the raw string. An empty status shows "—" in
                                    // gray, and a value such as "Occupied" would also be gray
                                    // despite looking the same as "occupied".
                                    Text(u.str("status").ifEmpty { "—" }.replaceFirstChar { it.uppercase() }, style = MaterialTheme.typography.labelSmall,
                                        color = when (u.str("status")) { "occupied" -> Brand.progress; "vacant" -> Brand.earn; else -> Color.Gray },
                                        modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(Color.White.copy(0.1f)).padding(horizontal = 8.dp, vertical = 3.dp))
                                }
                                Spacer(Modifier.height(8.dp))
                                // The weighted spacer pushes the rent to the right edge. A unit
                                // without its own currency uses the summary currency.
                                Row { Spacer(Modifier.weight(1f)); Text(money(u.optDouble("rent"), u.str("currency").ifEmpty { cur }), style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold) }
                            }
                        }
                    }
                }
                PrimaryButton("Open full tenant tools", onClick = { openWeb("Tenant tools", "/tenant-management") }, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}
