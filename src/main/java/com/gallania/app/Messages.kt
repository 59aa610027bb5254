/*
 * Shows the signed-in user's conversation list and lets them narrow it by tab and search text. On
 * entry it fetches header data from repo.home() once and conversations from repo.conversations().
 * It then re-fetches conversations every 12 seconds until the screen leaves composition. Each
 * recomposition derives the tab counts, the visible tabs and the filtered list from the current
 * conversations, tab and query state, and ConvoItem draws one row per conversation. The badge
 * helpers map a category key to the colours used in each row.
 */
package com.gallania.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Display labels for the four known category keys. ConvoItem falls back to the raw key with its
 * first letter upper-cased, so an unlisted "landlord" shows as "Landlord".
 */
internal val CATEGORY_LABEL = mapOf("buyer" to "Buyer", "owner" to "Owner", "agent" to "Agent", "support" to "Support")

private val QUICK = listOf("Is this property still available?", "When can I come for an inspection?",
    "Is the price negotiable?", "Please share more photos.")

// Category badge background; buyers and unknown categories share the default.
private fun badgeBg(cat: String): Color = when (cat) {
    "owner" -> Color(0xFFFFE9B8)
    "agent" -> Color(0xFFDDEBFF)
    "support" -> Color(0xFFEBDDFF)
    else -> Color(0xFFD5F2E3)
}

// Category badge text colour, paired with badgeBg.
internal fun badgeFg(cat: String): Color = when (cat) {
    "owner" -> Color(0xFF8A5A00)
    "agent" -> Color(0xFF1E4FA8)
    "support" -> Color(0xFF6B3FB5)
    else -> Color(0xFF0E7C56)
}

/**
 * Conversation list with header, category tabs and a client-side search. Conversations come from
 * repo.conversations(); opening a chat, a listing, a new message or a web page is left to the callbacks.
 */
@Composable
fun MessagesScreen(
    repo: Repo,
    openChat: (Int) -> Unit,
    openListing: (Int) -> Unit = {},
    onNewMessage: () -> Unit = {},
    openMenu: () -> Unit = {},
    openAi: () -> Unit = {},
    openNotifications: () -> Unit = {},
    openAccount: () -> Unit = {},
    openWeb: (String, String) -> Unit = { _, _ -> },
) {
    StatusBar(dark = true)
    // Scope bound to this composition, so conversation fetches launched by load are cancelled when
    // the screen leaves.
    val scope = rememberCoroutineScope()
    // Shared by the search shortcut button and the text field. The field attaches it with
    // focusRequester, and the button's click handler swallows any exception requestFocus throws.
    val searchFocus = remember { FocusRequester() }
    // Last successful conversation list. A failed fetch leaves it unchanged, so a poll error keeps
    // the old rows in place.
    var convos by remember { mutableStateOf<List<Convo>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // An empty string means no error. It is cleared at the start of every load attempt.
    var error by remember { mutableStateOf("") }
    // One of "all", "unread" or a category key; it is matched against the keys in counts and tabs.
    var tab by remember { mutableStateOf("all") }
    var query by remember { mutableStateOf("") }
    var avatar by remember { mutableStateOf("") }
    // Starts from the session name and is replaced only if the home response carries a user
    // object.
    var name by remember { mutableStateOf(repo.session.name) }
    var notices by remember { mutableStateOf(0) }

    // Foreground loads set loading before fetching. Background polls leave it untouched, so they
    // don't raise the loading flag. The finally block resets loading to false after success,
    // failure or cancellation. load returns as soon as the coroutine is launched.
    fun load(background: Boolean = false) {
        if (!background) loading = true
        error = ""
        scope.launch { try { online { repo.conversations() }
            .onSuccess { convos = it }
            .onFailure { error = it.message ?: "Couldn't load conversations" } } finally { loading = false } }
    }

    // Header data: the signed-in name + unread-notification badge.
    LaunchedEffect(Unit) {
        // Runs once per entry into composition, alongside the polling effect. If the call fails,
        // name, avatar and notices keep their current values. A missing "kpi" object or
        // "unread_notifications" field yields 0 notices.
        online { repo.home() }.onSuccess { j ->
            val u = j.optJSONObject("user")
            name = u?.str("name") ?: name
            avatar = img(u?.str("avatar") ?: "")
            notices = j.optJSONObject("kpi")?.optInt("unread_notifications") ?: 0
        }
    }

    // Load once, then poll every 12s so new replies appear until the user leaves.
    // Cancels with the composable.
    LaunchedEffect(Unit) {
        // The first load is a foreground load. Because load only launches a coroutine, each
        // 12-second wait counts from the previous launch, not from its response. delay is where
        // cancellation lands when the composable leaves.
        load()
        while (true) {
            delay(12_000)
            load(background = true)
        }
    }

    // Segment counts (UI-only tabs): all · unread · by category.
    val counts = mapOf(
        "all" to convos.size,
        "unread" to convos.count { it.unread > 0 },
        "buyer" to convos.count { it.category == "buyer" },
        "owner" to convos.count { it.category == "owner" },
        "agent" to convos.count { it.category == "agent" },
        "support" to convos.count { it.category == "support" },
    )
    // "All" and "Unread" always appear; a category tab appears only when at least one conversation
    // has that category. With 5 conversations (3 buyer, 2 owner, 2 unread), counts gives all 5,
    // unread 2, buyer 3, owner 2, agent 0, support 0. The row then shows All, Unread, Buyers and
    // Owners.
    val tabs = listOf("all" to "All", "unread" to "Unread", "buyer" to "Buyers",
        "owner" to "Owners", "agent" to "Agents", "support" to "Support")
        .filter { it.first == "all" || it.first == "unread" || (counts[it.first] ?: 0) > 0 }
    // If the selected category tab vanishes, for example after a poll removes the last agent
    // conversation, the selection falls back to "all". Writing state here causes one more
    // recomposition with the corrected tab.
    if (tabs.none { it.first == tab }) tab = "all"

    // The query is trimmed, so whitespace alone counts as no search.
    val q = query.trim()
    // A row must pass both the tab test and the search test. The search is a case-insensitive
    // substring match on the other party's name, the property title or the last message. For
    // example, " FLAT " becomes "FLAT" and matches a title of "2-bed flat".
    val shown = convos.filter { c ->
        (tab == "all" || (tab == "unread" && c.unread > 0) || c.category == tab) &&
            (q.isEmpty() || c.otherName.contains(q, true) || c.propertyTitle.contains(q, true) || c.last.contains(q, true))
    }

    // Header and the title/tabs/search block take their natural height; the list box below takes
    // the remaining space.
    Column(Modifier.fillMaxSize().background(Brand.bg)) {
        // Green header with the top bar
        GreenHeader {
            Column(Modifier.padding(bottom = 14.dp)) {
                LsTopBar(
                    avatar = avatar, name = name, notices = notices,
                    onMenu = openMenu, onAi = openAi, onNotifications = openNotifications, onProfile = openAccount,
                )
            }
        }
        Column(Modifier.fillMaxWidth().background(Brand.bg)) {
            // Page title row: title, search shortcut and new-message button
            Row(
                Modifier.padding(start = 16.dp, top = 14.dp, end = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("Messages", color = Brand.ink, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
                    Text("Your conversations with owners, agents and buyers.",
                        color = Brand.ink.copy(alpha = 0.75f), fontSize = 13.sp, lineHeight = 16.sp)
                }
                // 44dp hit target; moves focus to the search field
                Surface(
                    onClick = { try { searchFocus.requestFocus() } catch (e: Exception) {} },
                    modifier = Modifier.padding(start = 6.dp).size(44.dp),
                    shape = CircleShape, color = Color.White, border = BorderStroke(1.dp, Brand.line),
                ) { Box(contentAlignment = Alignment.Center) { Icon(Icons.Filled.Search, null, Modifier.size(22.dp), tint = Brand.ink) } }
                // The new-message pill only forwards to onNewMessage; composing is handled
                // elsewhere.
                Surface(
                    onClick = onNewMessage,
                    modifier = Modifier.padding(start = 8.dp).height(44.dp), shape = RoundedCornerShape(24.dp), color = Brand.primary,
                ) { Row(Modifier.padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Filled.Edit, null, Modifier.size(16.dp), tint = Color.White); Spacer(Modifier.width(6.dp)); Text("New message", color = Color.White, fontWeight = FontWeight.ExtraBold, fontSize = 13.sp) } }
            }
            // Segment tabs: All · Unread · by-category counts (UI-only)
            LazyRow(Modifier.padding(top = 12.dp), contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Items are keyed by tab key, so chips keep their identity when category tabs
                // appear or disappear.
                items(tabs, { it.first }) { (key, label) ->
                    val on = tab == key
                    Surface(onClick = { tab = key }, shape = RoundedCornerShape(20.dp),
                        color = if (on) Brand.primary else Color.White,
                        border = if (on) null else BorderStroke(1.dp, Brand.line)) {
                        Row(Modifier.padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(label, color = if (on) Color.White else Brand.ink, fontWeight = FontWeight.ExtraBold, fontSize = 13.sp)
                            // The number is omitted when it is zero, so Unread with no unread
                            // chats shows only its label.
                            val c = counts[key] ?: 0
                            if (c > 0) {
                                Spacer(Modifier.width(6.dp))
                                Text("$c", color = if (on) Color.White else Brand.ink.copy(alpha = 0.75f), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }
            // Search (live filter, client-side)
            Surface(
                Modifier.padding(horizontal = 16.dp, vertical = 12.dp).fillMaxWidth().height(56.dp),
                shape = RoundedCornerShape(16.dp), color = Color.White, border = BorderStroke(1.dp, Brand.line),
            ) {
                Row(Modifier.padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Search, null, Modifier.size(21.dp), tint = Brand.muted)
                    // Every keystroke updates query, which re-runs the filter above.
                    // ImeAction.Search only changes the keyboard's action key, because no keyboard
                    // action is set here.
                    BasicTextField(query, { query = it }, Modifier.padding(horizontal = 10.dp).weight(1f).focusRequester(searchFocus),
                        textStyle = TextStyle(color = Brand.ink, fontSize = 14.sp), singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        decorationBox = { inner ->
                            if (query.isEmpty()) Text("Search messages", color = Brand.muted, fontSize = 14.sp)
                            inner()
                        })
                    // The clear button appears only while there is text. Clearing it restores the
                    // unfiltered view for the current tab.
                    if (query.isNotEmpty()) IconButton(onClick = { query = "" }) {
                        Icon(Icons.Filled.Close, null, Modifier.size(18.dp), tint = Brand.ink)
                    }
                }
            }
        }
        // weight(1f) makes this box fill whatever height the header column leaves.
        Box(Modifier.weight(1f).fillMaxWidth().background(Color.White)) {
            // The retry lambda calls load() with no arguments, so a retry is a foreground load.
            Loadable(loading, error, { load() }) {
                when {
                    // This separates having no conversations at all from having some that the tab
                    // or query hides. The second message quotes the trimmed query.
                    shown.isEmpty() && convos.isEmpty() -> EmptyState("No conversations yet",
                        "When you message an owner or agent about a property, the chat appears here.")
                    shown.isEmpty() -> EmptyState("No matches",
                        if (q.isNotEmpty()) "Nothing matches “$q”." else "Nothing in this tab right now.")
                    else -> LazyColumn(contentPadding = PaddingValues(bottom = 12.dp)) {
                        // Rows are keyed by conversation id so they keep their identity across
                        // polls. The safety banner's String key cannot collide with these Int ids.
                        items(shown, { it.id }) { ConvoItem(it, openChat, openListing) }
                        item("banner") {
                            Column(Modifier.padding(16.dp).fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Brand.green)) {
                                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Icon(Icons.Filled.Info, null, Modifier.size(22.dp), tint = Color.White)
                                    Column(Modifier.padding(start = 12.dp).weight(1f)) {
                                        Text("Safety tip", color = Color.White, fontWeight = FontWeight.ExtraBold)
                                        Text("Never send payments before seeing the property in person and verifying the owner.", color = Color.White, fontSize = 12.sp)
                                    }
                                    // The callback receives a page title and a relative path;
                                    // resolving and showing the page is up to openWeb.
                                    Surface(onClick = { openWeb("Safety tips", "/safety") }, shape = RoundedCornerShape(20.dp), color = Color.White) {
                                        Text("Read safety tips", color = Brand.green, fontWeight = FontWeight.ExtraBold, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp))
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Tapping the row opens the chat. The "View listing" chip has its own click handler, so a tap on
 * it opens the listing instead of the chat.
 */
@Composable
private fun ConvoItem(c: Convo, openChat: (Int) -> Unit, openListing: (Int) -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable { openChat(c.id) }.padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 72dp thumbnail shows the cover image when a URL is present, otherwise a home icon.
        Box(Modifier.size(72.dp).clip(RoundedCornerShape(14.dp)), contentAlignment = Alignment.Center) {
            if (c.cover.isNotEmpty()) AsyncImage(c.cover, null, Modifier.fillMaxSize()) else Icon(Icons.Filled.Home, null, Modifier.size(26.dp), tint = Brand.muted)
            // unread dot on thumbnail
            if (c.unread > 0)
                // A red dot sits in the thumbnail's top-end corner whenever unread is above zero,
                // alongside the numeric counter at the row's end.
                Box(Modifier.align(Alignment.TopEnd).padding(4.dp).size(10.dp).clip(CircleShape).background(Color.Red))
        }
        Column(Modifier.padding(start = 12.dp).weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets a long name shrink and ellipsise, so the badge, time and listing
                // chip keep their width.
                Text(c.otherName, color = Brand.ink, fontWeight = if (c.unread > 0) FontWeight.ExtraBold else FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                // category badge
                if (c.category.isNotEmpty()) {
                    Surface(shape = RoundedCornerShape(6.dp), color = badgeBg(c.category)) {
                        // An unknown category still gets a badge, using the default colours from
                        // badgeBg and badgeFg.
                        Text(CATEGORY_LABEL[c.category] ?: c.category.replaceFirstChar { it.uppercase() },
                            color = badgeFg(c.category), fontSize = 10.sp, fontWeight = FontWeight.ExtraBold,
                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp))
                    }
                    Spacer(Modifier.width(6.dp))
                }
                // The timestamp is shown only when shortTime returns text. It turns green for
                // chats with unread messages.
                if (shortTime(c.lastAt).isNotEmpty()) Text(shortTime(c.lastAt), color = if (c.unread > 0) Brand.green else Brand.muted,
                    fontSize = 11.sp, fontWeight = FontWeight.Bold)
                // opens the property this chat is about
                if (c.propertyId > 0) {
                    Spacer(Modifier.width(4.dp))
                    // The chip appears only for a positive propertyId; conversations with 0 or
                    // less have no linked listing.
                    Surface(onClick = { openListing(c.propertyId) }, shape = RoundedCornerShape(12.dp),
                        color = Brand.greenSoft, border = BorderStroke(1.dp, Brand.green)) {
                        Text("View\nlisting", color = Brand.green, fontSize = 9.sp, fontWeight = FontWeight.ExtraBold,
                            lineHeight = 10.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp))
                    }
                }
            }
            // property under the sender name
            Text(c.propertyTitle.ifEmpty { "Direct message" }, color = Brand.green, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // last preview, bold when unread
            Text(c.last.ifEmpty { "Tap to start chatting…" }, color = if (c.unread > 0) Brand.ink else Brand.muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = if (c.unread > 0) FontWeight.Bold else FontWeight.Normal)
        }
        // The numeric unread counter is drawn last, after the text column, with an 8dp gap.
        if (c.unread > 0) { Spacer(Modifier.width(8.dp)); Unread(c.unread) }
    }
}
