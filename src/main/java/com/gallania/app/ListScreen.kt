/*
 * Renders the Studio screen, which lists property drafts kept on the phone next to listings
 * fetched from the account, with counts, tabs and dialogs. ListScreen keeps all of its state in
 * remembered holders. One startup effect loads the listing form and the header data, falling back
 * to cached copies. Two more effects poll the local drafts every two seconds and reload the server
 * rows whenever the tab changes or the editor closes. While a draft is being created or edited,
 * the whole list is swapped for the editor and the function returns early. Otherwise it derives
 * counts from draft states and cached server counts, draws a LazyColumn whose tab branch picks
 * local rows, server rows or both, and shows help, template, delete, rename and preview dialogs
 * driven by state.
 */
package com.gallania.app

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun ListScreen(session: Session, repo: Repo, openWeb: (String, String) -> Unit, onBack: () -> Unit, openNotifications: () -> Unit = {}, openAi: () -> Unit = {}, openAccount: () -> Unit = {}, openMenu: () -> Unit = {}) {
    StatusBar(true)
    val context = LocalContext.current
    // This scope is tied to the composition, so uploads and deletes launched from clicks are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Drafts come from this phone; the server rows, counts and note come from the account.
    val draftsState = remember { mutableStateOf(Drafts.all(context)) }
    // Holders such as draftsState are kept as plain vals so they can be handed to the helper
    // functions, while the delegated var beside each one reads and writes the same state here.
    var drafts by draftsState
    val editingState = remember { mutableStateOf<Draft?>(null) }
    var editing by editingState
    var creating by remember { mutableStateOf(false) }
    var form by remember { mutableStateOf<JSONObject?>(null) }
    var formError by remember { mutableStateOf("") }
    // The starting tab is chosen once, from a separate read of the drafts: with no local drafts
    // the screen opens on "published", otherwise on "drafts". Later changes to the drafts never
    // move the tab.
    val tabState = remember { mutableStateOf(if (Drafts.all(context).isEmpty()) "published" else "drafts") }
    var tab by tabState
    var expanded by remember { mutableStateOf(false) }
    // Server counts start from the JSON cached under "counts", or from an empty object when
    // nothing is cached, so every optInt on it reads 0 until real counts arrive.
    val countsState = remember { mutableStateOf(readCache(context, "counts")?.let { JSONObject(it) } ?: JSONObject()) }
    val counts by countsState
    val serverState = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val server by serverState
    val serverNoteState = remember { mutableStateOf("") }
    val serverNote by serverNoteState
    var avatar by remember { mutableStateOf("") }
    var name by remember { mutableStateOf(session.name) }
    var unread by remember { mutableStateOf(0) }
    var helpOpen by remember { mutableStateOf(false) }
    var templatesOpen by remember { mutableStateOf(false) }
    var noDrafts by remember { mutableStateOf(false) }
    val deletingState = remember { mutableStateOf<Draft?>(null) }
    var deleting by deletingState
    val renamingState = remember { mutableStateOf<Draft?>(null) }
    var renaming by renamingState
    val previewingState = remember { mutableStateOf<Draft?>(null) }
    var previewing by previewingState
    val messageState = remember { mutableStateOf("") }
    var message by messageState
    val syncingState = remember { mutableStateOf(false) }
    var syncing by syncingState
    // Loads the listing form, then the header's name, avatar and unread count.
    LaunchedEffect(Unit) {
        // The two requests run in turn inside one coroutine. A fetched form is cached under
        // "info". If the fetch fails, the cached form is used and formError is set anyway, but the
        // placeholder only shows that error while form is still null.
        online { repo.listingForm() }.onSuccess { form = it; writeCache(context, "info", it.toString()) }
            .onFailure { form = readCache(context, "info")?.let { JSONObject(it) }; formError = "Open this page once with internet so the form can be saved on your phone." }
        online { repo.home() }.onSuccess { h ->
            val u = h.optJSONObject("user")
            // The session's name is kept when the response has no user object or no name in it.
            name = (u?.str("name") ?: name)
            avatar = img(u?.str("avatar") ?: "")
            // Missing "kpi" data leaves the badge at 0, since both the null object and a missing
            // key fall back to 0.
            unread = h.optJSONObject("kpi")?.optInt("unread_notifications") ?: 0
        }
    }

    // Re-reads the local drafts every 2s. Paused while the editor is open so it never fights the form.
    LaunchedEffect(tab, editing, creating) {
        // The keys include the editor flags, so closing the editor restarts this effect and the
        // loop resumes at once with a fresh read. Changing the tab also restarts it, which forces
        // an immediate re-read.
        if (creating || editing != null) return@LaunchedEffect
        // The loop has no exit of its own. It stops only when the effect is cancelled, either
        // because a key changes or because the screen leaves composition, and delay is where that
        // cancellation takes effect.
        while (true) { drafts = Drafts.all(context); delay(2000) }
    }
    // Reloads the server rows when the tab changes or the editor closes.
    LaunchedEffect(tab, creating, editing) {
        if (creating || editing != null) return@LaunchedEffect
        // The helper gets the scope and the state holders themselves, not snapshots of their
        // values.
        loadServer(scope, repo, tabState, context, countsState, serverState, serverNoteState)
    }

    // The create/edit form replaces the list while it is open.
    if (creating || editing != null) {
        // Copied to a local val because form is a delegated property, which Kotlin will not
        // smart-cast after the null check.
        val fm = form
        if (fm == null) {
            Column(Modifier.fillMaxSize().background(Brand.bg)) {
                StatusBar(false)
                // Going back here clears both flags, which returns the user to the list without
                // saving anything.
                TopBar("Create property", onBack = { creating = false; editing = null })
                EmptyState("Getting the form ready", formError.ifEmpty { "One moment." })
            }
            // Returning early skips the list and every dialog below while the form is unavailable.
            return
        }
        // The closing callback clears both flags and refreshes the local drafts and the server
        // data, so the list shows whatever the editor saved.
        ListingEditor(session, fm, editing, context) { creating = false; editing = null; refreshAll(context, draftsState, scope, repo, tabState, countsState, serverState, serverNoteState) }
        return
    }

    val allDrafts = drafts
    // A draft's state is a plain string. "failed" drafts count as unsent and also as failed, and a
    // state other than the four named here falls into none of these lists.
    val unsent = allDrafts.filter { it.state == "draft" || it.state == "failed" }
    val submitted = allDrafts.filter { it.state == "queued" || it.state == "sending" }
    val failedDrafts = allDrafts.filter { it.state == "failed" }
    // Example: two "draft", one "failed" and one "queued" give unsent 3, submitted 1 and
    // failedDrafts 1, so pendingCount is 2, and draftCount is 3 plus the server's "draft" count.
    val pendingCount = submitted.size + failedDrafts.size
    val draftCount = unsent.size + counts.optInt("draft")
    val publishedCount = counts.optInt("published")
    val viewsTotal = counts.optInt("views")
    // "Continue draft" resumes the first unsent draft if there is one, otherwise the first
    // submitted one.
    val resumeDraft = unsent.firstOrNull() ?: submitted.firstOrNull()
    // The card rows of Show all, over the screen's own state.
    fun draftCards(list: List<Draft>) = DraftItemContent(list, context, scope, repo, session, editingState, draftsState, tabState, countsState, serverState, serverNoteState, messageState, previewingState, renamingState, deletingState, syncingState)
    fun serverCards(list: List<JSONObject>) = ServerItemContent(list, openWeb, scope, repo, context, tabState, messageState, countsState, serverState, serverNoteState)

    BoxWithConstraints(Modifier.fillMaxSize().background(Brand.bg)) {
        val wide = maxWidth >= 320.dp
        Column(Modifier.fillMaxSize()) {
            GreenHeader {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // This circular white button opens the app menu passed in by the caller.
                    Box(Modifier.size(38.dp).clip(CircleShape).background(Color.White).clickable { openMenu() }, contentAlignment = Alignment.Center) {
                        Icon(Icons.Default.MoreHoriz, null, tint = Color(0xFF1E3A8A), modifier = Modifier.size(20.dp))
                    }
                    Text("Studio", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // The header shows the name, avatar and unread count loaded by the startup effect,
                // and its help action opens the Studio help dialog below.
                HeaderActions(openAi, openNotifications, unread, onProfile = openAccount, aiTint = Brand.yellow, avatarUrl = avatar, firstName = name, onHelp = { helpOpen = true })
            }
            // The weight lets the list take all of the height left under the green header.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Each fixed item has its own constant key, so none of them can clash with the "l"
                // and "s" prefixed row keys further down.
                item(key = "offline") {
                    OfflineSyncBanner(queued = submitted.size, syncing = syncing, repo = repo)
                }
                item(key = "banner") {
                    AdPromoBanner(onCreate = { creating = true })
                }
                item(key = "shortcuts") {
                    ShortcutBar(
                        draftTitle = resumeDraft?.title,
                        onTemplates = { templatesOpen = true },
                        onContinueDraft = { if (resumeDraft != null) editing = resumeDraft else noDrafts = true },
                    )
                }
                item(key = "overhead") {
                    OverheadCard()
                }
                item(key = "stats1") {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // The total adds local-plus-server drafts to published listings. With
                        // draftCount 3 and publishedCount 5 it shows 8. Tapping a tile switches
                        // the tab and also collapses Show all.
                        Tile("Total posts", "${draftCount + publishedCount}", "Drafts and published", Icons.Default.Edit, Brand.yellow, modifier = Modifier.weight(1f), onClick = { tab = "drafts"; expanded = false })
                        Tile("Active listings", "$publishedCount", "Visible and available", Icons.Default.PlayArrow, Brand.greenSoft, modifier = Modifier.weight(1f), onClick = { tab = "published"; expanded = false })
                    }
                }
                item(key = "stats2") {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Tile("Pending", "$pendingCount", "Waiting to send", Icons.Default.Refresh, Brand.yellow, modifier = Modifier.weight(1f), onClick = { tab = "pending"; expanded = false })
                        // Views has no tab of its own, so tapping it opens the account's property
                        // page in the web view.
                        Tile("Views", "$viewsTotal", "Across your properties", Icons.Default.Info, Brand.greenSoft, modifier = Modifier.weight(1f), onClick = { openWeb("My Properties", "/properties") })
                    }
                }
                item(key = "mgmt") {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Each pill gets its own key and the current tab so it can mark itself
                            // selected, and the key it hands back becomes the new tab.
                            PropertiesTabPill(Brand.yellow, "drafts", tab, Icons.Default.Edit, "Drafts ($draftCount)") { tab = it; expanded = false }
                            PropertiesTabPill(Brand.yellow, "pending", tab, Icons.Default.Refresh, "Pending ($pendingCount)") { tab = it; expanded = false }
                            PropertiesTabPill(Brand.yellow, "published", tab, Icons.Default.Check, "Published ($publishedCount)") { tab = it; expanded = false }
                            // Archived has no local counterpart, so its figure comes only from the
                            // server counts.
                            PropertiesTabPill(Brand.yellow, "archived", tab, Icons.Default.Archive, "Archived (${counts.optInt("archived")})") { tab = it; expanded = false }
                        }
                        // The expanded flag sets the row limit for every tab and switches rows to
                        // the full cards.
                        TextButton(onClick = { expanded = !expanded }) { Text(if (expanded) "Show less" else "Show all") }
                        if (message.isNotEmpty()) Text(message, color = Brand.muted, fontSize = 12.sp)
                        if (serverNote.isNotEmpty()) Text(serverNote, color = Brand.muted, fontSize = 12.sp)
                    }
                }

                // Every tab other than "drafts" and "pending", including "published" and
                // "archived", shows only server rows.
                when (tab) {
                    "drafts" -> {
                        // Failed drafts are already part of unsent, so each local draft appears
                        // here exactly once.
                        val localDrafts = unsent + submitted
                        // The empty state shows only when there are no local drafts and no server
                        // rows at all.
                        if (localDrafts.size + server.size == 0) item(key = "empty") { ViewEmpty(Icons.Default.Edit, "No upload drafts yet", "Capture a property and keep it saved on this phone while you work.") {} }
                        // Local drafts come first; server rows fill what the limit leaves.
                        val limit = if (expanded) Int.MAX_VALUE else 3
                        val show = localDrafts.take(limit)
                        // Local keys get an "l" prefix and server keys an "s" prefix, so a draft
                        // id and a server id with the same value never clash. LazyColumn rejects
                        // duplicate keys.
                        // Show all draws the full cards, whose menus hold every action.
                        if (expanded) items(show.size, key = { "l" + show[it].id }) { draftCards(show)(this, it) } else
                        items(show, key = { "l" + it.id }) { d ->
                            ListingRow(d.title, draftSubtitle(d), statusText(d), if (d.state == "failed") Icons.Default.Error else Icons.Default.Edit, Brand.yellow, attention = d.state == "failed", yellowStyle = d.state != "failed", menu = {
                                Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                                    // Each button only sets a state, and the matching dialog
                                    // below, or the editor for Edit, opens on the next
                                    // composition.
                                    TextButton(onClick = { previewing = d }) { Text("Preview") }
                                    TextButton(onClick = { editing = d }) { Text("Edit") }
                                    TextButton(onClick = { renaming = d }) { Text("Rename") }
                                    TextButton(onClick = { deleting = d }) { Text("Delete") }
                                }
                            }) {}
                        }
                        // With the limit of 3 and two local drafts, one server row is shown. With
                        // five local drafts, maxOf clamps the count to 0. When expanded,
                        // Int.MAX_VALUE minus a non-negative size never overflows.
                        val serverRows = server.take(maxOf(0, limit - localDrafts.size))
                        if (expanded) items(serverRows.size, key = { "s" + serverRows[it].optInt("id") }) { serverCards(serverRows)(this, it) } else
                        items(serverRows, key = { "s" + it.optInt("id") }) { o ->
                            val id = o.optInt("id")
                            // In this tab a server row with no status reads "draft".
                            ListingRow(o.str("title") ?: "Property", o.optString("summary"), o.str("status") ?: "draft", Icons.Default.Check, Brand.greenSoft, menu = {
                                Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                                    // Server rows are edited on the web account, not in the in-app
                                    // editor.
                                    TextButton(onClick = { openWeb("Edit property", "/properties/$id/edit") }) { Text("Edit") }
                                    TextButton(onClick = {
                                        scope.launch {
                                            // The server rows are reloaded after the delete
                                            // whether it succeeded or failed, and the message
                                            // reports the result.
                                            online { repo.deleteServer(id) }
                                                .onSuccess { message = "Property removed." }
                                                .onFailure { message = it.message ?: "Could not remove the property." }
                                            loadServer(scope, repo, tabState, context, countsState, serverState, serverNoteState)
                                        }
                                    }) { Text("Remove") }
                                }
                            }) {}
                        }
                    }
                    "pending" -> {
                        // Failed drafts are listed after the queued and sending ones.
                        val pending = submitted + failedDrafts
                        if (pending.isEmpty()) {
                            item(key = "empty") { ViewEmpty(Icons.Default.Check, "No pending transfers", "Uploads queued for your account appear here while they move.") {} }
                        } else {
                            item(key = "retry") {
                                RetryPendingBanner(retry = {
                                    scope.launch {
                                        syncing = true
                                        // Uploads run one at a time over the pending list as it
                                        // stood when this composition ran. Only drafts that upload
                                        // successfully are removed from the phone, and failed ones
                                        // stay for another try.
                                        for (d in pending) {
                                            online { repo.upload(d) }
                                                .onSuccess { Drafts.remove(context, d.id) }
                                        }
                                        // The syncing flag is cleared only after every upload has
                                        // been attempted, and both banners read it while the loop
                                        // runs.
                                        syncing = false
                                        // The refresh picks up the removals at once instead of
                                        // waiting for the two-second poll.
                                        refreshAll(context, draftsState, scope, repo, tabState, countsState, serverState, serverNoteState)
                                        message = "Sync attempted. Anything still waiting can be tried again when your connection is ready."
                                    }
                                }, count = pending.size, syncing = syncing)
                            }
                        }
                        // Unlike the drafts tab, this tab shows no server rows, only the local
                        // pending drafts.
                        val show = pending.take(if (expanded) Int.MAX_VALUE else 3)
                        if (expanded) items(show.size, key = { "l" + show[it].id }) { draftCards(show)(this, it) } else
                        items(show, key = { "l" + it.id }) { d ->
                            ListingRow(d.title, draftSubtitle(d), statusText(d), if (d.state == "failed") Icons.Default.Error else Icons.Default.Edit, Brand.yellow, attention = d.state == "failed", yellowStyle = d.state != "failed", menu = {
                                Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                                    TextButton(onClick = { previewing = d }) { Text("Preview") }
                                    TextButton(onClick = { editing = d }) { Text("Edit") }
                                    TextButton(onClick = { renaming = d }) { Text("Rename") }
                                    TextButton(onClick = { deleting = d }) { Text("Delete") }
                                }
                            }) {}
                        }
                    }
                    else -> {
                        // The empty state's action switches to the drafts tab.
                        if (server.isEmpty()) item(key = "empty") { ViewEmpty(Icons.Default.PlayArrow, "No properties in this view", "Properties saved on your account appear here.") { tab = "drafts" } }
                        val show = server.take(if (expanded) Int.MAX_VALUE else 3)
                        if (expanded) items(show.size, key = { "s" + show[it].optInt("id") }) { serverCards(show)(this, it) } else
                        items(show, key = { "s" + it.optInt("id") }) { o ->
                            val id = o.optInt("id")
                            // In these tabs a server row with no status reads "active".
                            ListingRow(o.str("title") ?: "Property", o.optString("summary"), o.str("status") ?: "active", Icons.Default.Check, Brand.greenSoft, menu = {
                                Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                                    TextButton(onClick = { openWeb("Edit property", "/properties/$id/edit") }) { Text("Edit") }
                                    TextButton(onClick = {
                                        scope.launch {
                                            online { repo.deleteServer(id) }
                                                .onSuccess { message = "Property removed." }
                                                .onFailure { message = it.message ?: "Could not remove the property." }
                                            loadServer(scope, repo, tabState, context, countsState, serverState, serverNoteState)
                                        }
                                    }) { Text("Remove") }
                                }
                            }) {}
                        }
                    }
                }
            }
        }
    }
    // The help dialog can hand off to the web help page, closing itself first.
    if (helpOpen) {
        AlertDialog(
            onDismissRequest = { helpOpen = false },
            title = { Text("Studio") },
            text = { Text("This is your list of drafts, and properties already saved on your account. Your properties live on your web account, not inside the app.") },
            confirmButton = { TextButton(onClick = { helpOpen = false; openWeb("Help Centre", "/help") }) { Text("Open help") } },
            dismissButton = { TextButton(onClick = { helpOpen = false }) { Text("Close") } },
        )
    }
    // The "Create property" button here sets creating, which swaps the list for the editor on the
    // next composition.
    if (noDrafts) {
        AlertDialog(
            onDismissRequest = { noDrafts = false },
            title = { Text("Ready to publish") },
            text = { Text("Build a draft first. Your properties live on your web account, not inside the app.") },
            confirmButton = { TextButton(onClick = { noDrafts = false; creating = true }) { Text("Create property") } },
            dismissButton = { TextButton(onClick = { noDrafts = false }) { Text("Not now") } },
        )
    }
    // This dialog has no confirm button, because each template button opens the editor itself.
    if (templatesOpen) {
        AlertDialog(
            onDismissRequest = { templatesOpen = false },
            title = { Text("Start from a template") },
            text = {
                // Picking a template opens the editor on a new draft pre-filled with its fields.
                fun useTemplate(title: String, patch: Map<String, Any?>) {
                    // The title is written first, so a template whose patch also holds "title"
                    // would override it.
                    val obj = JSONObject()
                    obj.put("title", title)
                    for ((k, v) in patch) obj.put(k, v)
                    // A new, unsaved Draft is set as the one being edited, which opens the editor
                    // with the template's fields.
                    templatesOpen = false; editing = Draft(fields = obj)
                }
                fun pick(type: String) = useTemplate("My ${type.lowercase()}", mapOf("type" to type, "listing_type" to "rent"))
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                    // Each entry pairs a button label with the action it runs, and the buttons
                    // appear in list order.
                    listOf(
                        "Residential (Rent)" to { useTemplate("Residential rental", mapOf("type" to "apartment", "listing_type" to "rent")) },
                        "Residential (Sale)" to { useTemplate("Property for sale", mapOf("type" to "house", "listing_type" to "sale")) },
                        "Hotel or short stay" to { useTemplate("Hotel / short stay", mapOf("type" to "room", "listing_type" to "rent")) },
                        "Commercial or Industrial" to { useTemplate("Commercial space", mapOf("type" to "commercial_office", "listing_type" to "rent")) },
                        "Apartment" to { pick("apartment") },
                        "Studio Apartment" to { pick("studio") },
                        "Duplex/Flat" to { pick("house") },
                    ).forEach { (label, go) ->
                        OutlinedButton(onClick = go, modifier = Modifier.fillMaxWidth()) { Text(label) }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { templatesOpen = false }) { Text("Close") } },
        )
    }
    // The extra sentence appears only when the draft has a serverId above 0, since deleting here
    // removes only the copy on the phone.
    deleting?.let { d ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text("Remove draft?") },
            text = {
                Text("“${d.title}” and its photos will be removed from this phone. This cannot be undone." + if (d.serverId > 0) " A copy already sent to your account stays there until you remove it from My Properties." else "")
            },
            confirmButton = {
                TextButton(onClick = {
                    Drafts.remove(context, d.id)
                    deleting = null
                    refreshAll(context, draftsState, scope, repo, tabState, countsState, serverState, serverNoteState)
                    message = "Draft deleted."
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text("Cancel") } },
        )
    }

    // Keying the remembered title on the draft id resets the text field when a different draft is
    // renamed.
    renaming?.let { d ->
        var title by remember(d.id) { mutableStateOf(d.fields.optString("title")) }
        AlertDialog(
            onDismissRequest = { renaming = null },
            title = { Text("Rename") },
            text = { LsField(title, { title = it }, "Title") },
            confirmButton = {
                TextButton(onClick = {
                    if (title.isNotBlank()) { d.fields.put("title", title.trim()); Drafts.save(context, d); refreshAll(context, draftsState, scope, repo, tabState, countsState, serverState, serverNoteState) }
                    renaming = null
                }) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { renaming = null }) { Text("Cancel") } },
        )
    }

    // The preview reads the draft's raw fields, so any field left empty is simply skipped or
    // replaced with a fallback.
    previewing?.let { d ->
        val f = d.fields
        AlertDialog(
            onDismissRequest = {
                previewing = null
            },
            title = { Text(d.title) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Only the first photo is shown, loaded from its file path.
                    if (d.photos.isNotEmpty()) {
                        AsyncImage(
                            model = File(d.photos.first()),
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(150.dp)
                                .clip(RoundedCornerShape(12.dp)),
                            contentScale = ContentScale.Crop,
                        )
                    }
                    // The currency falls back to "NGN" when empty, and a non-empty price_period is
                    // added after a slash. A price of 150000 with period "month" shows money's
                    // output followed by "/month".
                    if (f.has("price")) Text(money(f.optDouble("price", 0.0), f.optString("currency").ifEmpty { "NGN" }) + if (f.optString("price_period").isNotEmpty()) "/${f.optString("price_period")}" else "", fontWeight = FontWeight.Bold, fontSize = 18.sp)
                    // Blank parts are dropped, so a draft with only a city shows just that city,
                    // with no separators.
                    Text(listOf(f.optString("type"), f.optString("city"), f.optString("state")).filter { !it.isBlank() }.joinToString(" · "), color = Brand.muted, fontSize = 13.sp)
                    // Each spec appears only when its field is non-blank, so the line shows
                    // anywhere from zero to three specs.
                    val specs = listOfNotNull(f.optString("bedrooms").takeIf { it.isNotBlank() }?.let { "$it bed" }, f.optString("bathrooms").takeIf { it.isNotBlank() }?.let { "$it bath" }, f.optString("parking").takeIf { it.isNotBlank() }?.let { "$it parking" })
                    if (specs.isNotEmpty()) Text(specs.joinToString("  |  "), fontSize = 13.sp)
                    Text(f.optString("description").ifBlank { "No description yet." }, fontSize = 13.sp, maxLines = 8, overflow = TextOverflow.Ellipsis)
                    // The footer shows the photo count and the same status text the list rows use.
                    Text("${d.photos.size} photo(s) · ${statusText(d)}", color = Brand.muted, fontSize = 12.sp)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    previewing = null
                    editing = d
                }) { Text("Edit") }
            },
            dismissButton = { TextButton(onClick = { previewing = null }) { Text("Close") } },
        )
    }
}
