/*
 * Compose screens that share one top bar: a list of saved listings, a notifications feed and a
 * workspace dashboard with stat tiles and quick actions. Each screen keeps its own remembered
 * data, loading and error state. A local load() fetches through online { ... } in the screen's
 * coroutine scope. LaunchedEffect(Unit) runs it once on first composition, and Loadable gets it
 * again as the retry action. Navigation leaves through the callbacks passed in (onBack,
 * openListing, openWeb), so these screens never move between routes themselves.
 */
package com.gallania.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.outlined.Apartment
import androidx.compose.material.icons.outlined.Article
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.Savings
import androidx.compose.material.icons.outlined.ViewInAr
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

// ─── Shared top bar ───────────────────────────────────────────────────────────

@Composable
fun TopBar(title: String, onBack: () -> Unit, dark: Boolean = false, actions: @Composable (() -> Unit)? = null) {
    // The foreground colour follows the background so the icon and title stay readable: white on
    // Brand.forest when dark, Brand.ink on white otherwise.
    val fg = if (dark) Color.White else Brand.ink
    // The background comes before statusBarsPadding in the modifier chain, so the bar colour fills
    // the area behind the status bar while the buttons and title sit below it.
    Row(
        Modifier.fillMaxWidth().background(if (dark) Brand.forest else Color.White)
            .then(Modifier.statusBarsPadding()).padding(horizontal = 4.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = fg) }
        // weight(1f) gives the title all leftover width, which pushes any actions to the far end
        // of the row.
        Text(title, Modifier.weight(1f), color = fg, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // A null actions slot draws nothing, so the bar then holds only the back button and the
        // title.
        actions?.invoke()
    }
}

// ─── Saved properties ─────────────────────────────────────────────────────────

@Composable
fun SavedScreen(repo: Repo, onBack: () -> Unit, openListing: (Int) -> Unit) {
    StatusBar(false)
    val scope = rememberCoroutineScope()
    // The list starts empty and loading starts true, so the first frame shows the loading state
    // before the first fetch completes.
    var data by remember { mutableStateOf<List<Listing>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }

    // Each call clears the error and raises loading before the request. On failure the previous
    // list stays in data and only the message from friendly() is set. loading drops back to false
    // after either outcome.
    fun load() { scope.launch { loading = true; error = ""; online { repo.saved() }.onSuccess { data = it }.onFailure { error = it.friendly() }; loading = false } }
    // With the Unit key the effect fires once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }

    Column(Modifier.fillMaxSize().background(Brand.bg)) {
        TopBar("Saved Properties", onBack = onBack)
        // The loading and error flags decide what Loadable shows, and ::load is handed over so the
        // same fetch can be retried.
        Loadable(loading, error, ::load) {
            // An empty result, including the first load, shows the empty state instead of a
            // zero-item list.
            if (data.isEmpty()) EmptyState("Nothing saved yet", "Tap the heart on any property to keep it here.") else LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // Keying items by listing id keeps each card's identity stable when the list
                // changes.
                items(data, key = { it.id }) { l -> ListingCard(l, dark = false, onFav = { scope.launch { online { repo.toggleSave(l.id) }.onSuccess { if (!it) data = data - l } } }, onOpen = { openListing(l.id) }) }
            }
        }
    }
}

// ─── Notifications ────────────────────────────────────────────────────────────

@Composable
fun NotificationsScreen(repo: Repo, onBack: () -> Unit, openWeb: (String, String) -> Unit) {
    StatusBar(false)
    val scope = rememberCoroutineScope()
    var data by remember { mutableStateOf<List<Notice>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }

    // The same fetch pattern as the saved screen, against repo.notifications(); a failure keeps
    // the last list on screen.
    fun load() { scope.launch { loading = true; error = ""; online { repo.notifications() }.onSuccess { data = it }.onFailure { error = it.friendly() }; loading = false } }
    LaunchedEffect(Unit) { load() }

    Column(Modifier.fillMaxSize().background(Brand.bg)) {
        // The action calls markAllRead and then refetches in the same coroutine.
        // data is replaced only if the refetch succeeds. loading and error are never touched here,
        // so a failure leaves the screen as it was.
        TopBar("Notifications", onBack = onBack, actions = {
            TextButton(onClick = { scope.launch { online { repo.markAllRead() } ; online { repo.notifications() }.onSuccess { data = it } } }) { Text("Mark all read", color = Brand.ink) }
        })
        Loadable(loading, error, ::load) {
            if (data.isEmpty()) EmptyState("You're all caught up", "New alerts about enquiries, messages and properties show up here.") else LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The notice kind picks the icon and tint; "approved"/"ready" and
                // "community"/"mention" share a style, and any unlisted kind falls back to the
                // bell in Brand.primary.
                items(data, key = { it.id }) { n ->
                    val (icon, tint) = when (n.kind) {
                        "message" -> Icons.Outlined.Email to Brand.primary
                        "enquiry" -> Icons.Outlined.Notifications to Brand.violet
                        "approved", "ready" -> Icons.Outlined.CheckCircle to Brand.okText
                        "news" -> Icons.Outlined.Article to Brand.gold
                        "community", "mention" -> Icons.Outlined.Groups to Brand.violet
                        else -> Icons.Outlined.Notifications to Brand.primary
                    }
                    // A tap opens the link only when it is non-empty; items without a link do
                    // nothing. A null readAt marks the item unread, which gives it a faint primary
                    // tint instead of white.
                    Surface(
                        onClick = { if (n.link.isNotEmpty()) openWeb(n.title, n.link) },
                        shape = RoundedCornerShape(14.dp),
                        color = if (n.readAt == null) Brand.primary.copy(alpha = 0.06f) else Color.White,
                    ) {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.Top) {
                            Box(Modifier.size(40.dp).background(tint.copy(alpha = 0.14f), RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) {
                                Icon(icon, null, tint = tint, modifier = Modifier.size(20.dp))
                            }
                            Column(Modifier.weight(1f).padding(start = 10.dp)) {
                                Text(n.title, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                                // The body is left out entirely when empty and cut to two lines
                                // otherwise.
                                if (n.body.isNotEmpty()) Text(n.body, color = Brand.muted, fontSize = 12.sp, maxLines = 2)
                                Text(ago(n.timeMs), color = Brand.muted, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp))
                            }
                            // The unread dot uses the same readAt == null test as the background
                            // tint, so the two always agree.
                            if (n.readAt == null) Box(Modifier.padding(top = 6.dp).size(8.dp).background(Brand.primary, CircleShape))
                        }
                    }
                }
            }
        }
    }
}

// ─── Workspace (dashboard) ────────────────────────────────────────────────────

@Composable
fun WorkspaceScreen(repo: Repo, onBack: () -> Unit, openListing: (Int) -> Unit, openWeb: (String, String) -> Unit) {
    StatusBar(false)
    val scope = rememberCoroutineScope()
    // Stays null until the first successful fetch; later failures keep the previous object.
    var data by remember { mutableStateOf<JSONObject?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }
    // Only the Overview and Properties pills change this value.
    var tab by remember { mutableStateOf(0) } // 0 Overview, 1 Properties

    fun load() { scope.launch { loading = true; error = ""; online { repo.workspace() }.onSuccess { data = it }.onFailure { error = it.friendly() }; loading = false } }
    LaunchedEffect(Unit) { load() }

    Column(Modifier.fillMaxSize().background(Brand.bg)) {
        TopBar("My Workspace", onBack = onBack)
        Loadable(loading, error, ::load) {
            // data is read once into a local so that the stats and the listings below come from
            // the same object.
            val d = data
            // Missing stats become an empty object. optInt then yields 0 and optDouble yields its
            // 0.0 default, so every tile shows zero instead of failing.
            val st = d?.optJSONObject("stats") ?: JSONObject()
            val listings = d?.optJSONArray("listings").objects()
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // Header
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Avatar("", repo.session.name, 52.dp)
                    Column(Modifier.padding(start = 12.dp)) {
                        Text("Welcome back,", color = Brand.muted, fontSize = 13.sp)
                        // A blank session name falls back to "Member".
                        Text(repo.session.name.ifEmpty { "Member" }, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Pill("Overview", selected = tab == 0, onClick = { tab = 0 })
                    Pill("Properties", selected = tab == 1, onClick = { tab = 1 })
                    // The Tenants pill is never shown as active; it opens the tenant page in the
                    // web view and leaves tab unchanged.
                    Pill("Tenants", selected = false, onClick = { openWeb("Tenant Management", "/tenant-management") })
                }

                if (tab == 0) {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // optInt returns 0 for a missing or non-numeric key, so {"active": 3}
                        // shows "3" here and "0" on the other tiles.
                        StatTile(Icons.Outlined.Apartment, st.optInt("active").toString(), "Active Properties", Brand.primary, Modifier.weight(1f))
                        StatTile(Icons.Outlined.Notifications, st.optInt("enquiries").toString(), "Enquiries", Brand.violet, Modifier.weight(1f))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        StatTile(Icons.Outlined.Groups, st.optInt("tenants").toString(), "Tenants", Brand.primary, Modifier.weight(1f))
                        // The monthly rent is always formatted as NGN; a missing rent_month
                        // formats 0.0.
                        StatTile(Icons.Outlined.Payments, money(st.optDouble("rent_month", 0.0), "NGN"), "Rent (this month)", Brand.gold, Modifier.weight(1f))
                    }
                    Text("Quick Actions", fontWeight = FontWeight.Bold, fontSize = 17.sp, modifier = Modifier.padding(top = 6.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        QuickAction(Icons.Filled.AddCircle, "List a Property", { openWeb("List a Property", "/account/listings/new") }, Modifier.weight(1f))
                        QuickAction(Icons.Outlined.Groups, "Manage Tenants", { openWeb("Tenant Management", "/tenant-management") }, Modifier.weight(1f))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        QuickAction(Icons.Outlined.Savings, "Rent Savings", { openWeb("Rent Savings", "/account/rent-savings") }, Modifier.weight(1f))
                        QuickAction(Icons.Outlined.ViewInAr, "Floor Plan Studio", { openWeb("Floor Plan Studio", "/account/studio") }, Modifier.weight(1f))
                    }
                } else {
                    // When there are no listings the empty state shows and the forEach below runs
                    // zero times.
                    if (listings.isEmpty()) EmptyState("No properties yet", "List your first property and it will show here.")
                    // Routing depends on status. A "published" listing opens in the app by its id
                    // (optInt gives 0 if id is absent), and every other status goes to the web
                    // listings page.
                    listings.forEach { l ->
                        Surface(onClick = { if (str(l, "status") == "published") openListing(l.optInt("id")) else openWeb("My Properties", "/account/listings") }, shape = RoundedCornerShape(16.dp), color = Color.White, shadowElevation = 1.dp) {
                            PropertyRow(l)
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun StatTile(icon: ImageVector, value: String, label: String, tint: Color, modifier: Modifier = Modifier) {
    // The caller's modifier goes on the Surface, so the weight(1f) from the rows splits the width
    // evenly between the two tiles.
    Surface(modifier, shape = RoundedCornerShape(16.dp), color = Color.White, shadowElevation = 1.dp) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // clip comes before background so the tinted square gets rounded corners.
            Box(Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).background(tint.copy(alpha = 0.14f)), contentAlignment = Alignment.Center) {
                Icon(icon, null, tint = tint, modifier = Modifier.size(22.dp))
            }
            Column(Modifier.padding(start = 10.dp)) {
                // The value is kept to one line with an ellipsis, so a long money string cannot
                // grow the tile taller than its neighbour.
                Text(value, fontWeight = FontWeight.ExtraBold, fontSize = 18.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(label, color = Brand.muted, fontSize = 11.sp)
            }
        }
    }
}

@Composable
internal fun QuickAction(icon: ImageVector, label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The whole card is the click target, and the weight from the caller's modifier splits each
    // row between the two actions.
    Surface(onClick = onClick, shape = RoundedCornerShape(16.dp), color = Color.White, shadowElevation = 1.dp, modifier = modifier) {
        Column(Modifier.padding(vertical = 18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(icon, null, tint = Brand.primary, modifier = Modifier.size(28.dp))
            Text(label, fontSize = 13.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(top = 8.dp))
        }
    }
}
