/*
 * Shows the user's properties in two parts: drafts stored on the phone, read through Drafts, and
 * listings fetched from the server for the chosen status tab, which can be narrowed by status and
 * text. State lives in remembered holders. Several are kept as MutableState objects so the shared
 * helpers (loadServer, listScreenSyncNow, refreshAll, duplicateDraft) can write to them from
 * coroutines in this composition's scope. Changing the tab clears the list and reloads it. Closing
 * the editor, publishing, deleting or postponing photos calls refreshAll, so drafts and server
 * data are reread.
 */
package com.gallania.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlinx.coroutines.launch
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Hosts the list and the dialogs that create, open, duplicate and delete listings. onEdit receives
 * a draft id, while onPreview and onSubmitted receive an Int from the detail and editor screens.
 * onPick is called when the user chooses to add photos to a new draft.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun ListScreen(
    session: Session,
    back: () -> Unit,
    onEdit: (String) -> Unit,
    onPreview: (Int) -> Unit,
    onSubmitted: (Int) -> Unit,
    onPick: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Repo is rebuilt only when a different session is passed in; other recompositions reuse the
    // same instance.
    val repo = remember(session) { Repo(session) }
    // mapOf keeps insertion order, so this order is the tab order. The same map also turns a
    // listing's status into display text further down. The key "" labels the All tab.
    val labels = remember { mapOf("active" to "Live", "draft" to "Draft", "inactive" to "Closed", "" to "All") }
    // Drafts are read from storage once, on first composition; after that only helpers writing to
    // draftsState change them.
    val draftsState = remember { mutableStateOf(Drafts.all(ctx)) }
    var drafts by draftsState
    var editing by remember { mutableStateOf<Draft?>(null) }
    var busy by remember { mutableStateOf(false) }
    var info by remember { mutableStateOf<JSONObject?>(null) }
    // The holder object, not just the value, is passed to the helpers so they read the tab that is
    // current when they run.
    val tabState = remember { mutableStateOf("active") }
    var tab by tabState
    var showDialog by remember { mutableStateOf(false) }
    // Starts as an empty object and is replaced from the cache in the first LaunchedEffect when a
    // cached copy parses.
    val countsState = remember { mutableStateOf(JSONObject()) }
    var counts by countsState
    val serverState = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var server by serverState
    val serverNoteState = remember { mutableStateOf("") }
    var serverNote by serverNoteState
    // filter and query narrow the server list in filtered; both are cleared whenever the tab
    // changes.
    var filter by remember { mutableStateOf("") }
    var query by remember { mutableStateOf("") }
    var index by remember { mutableStateOf(0) }
    var showSheet by remember { mutableStateOf(false) }
    var showTemplates by remember { mutableStateOf(false) }
    var showPicker by remember { mutableStateOf(false) }
    // A listing picked from the list, held until the user confirms what to do with it.
    var selected by remember { mutableStateOf<Draft?>(null) }
    // A listing opened from the server list; while set, ListingDetail replaces the list column.
    var open by remember { mutableStateOf<Draft?>(null) }
    val messageState = remember { mutableStateOf("") }
    var message by messageState
    val syncingState = remember { mutableStateOf(false) }
    var syncing by syncingState

    // Each wrapper binds this screen's state holders to a shared helper, so a helper's writes
    // recompose this screen. loadServer returns a Job that callers can join.
    fun loadServer() = loadServer(scope, repo, tabState, ctx, countsState, serverState, serverNoteState)

    fun syncNow() = listScreenSyncNow(scope, ctx, syncingState, session, messageState, draftsState, repo, tabState, countsState, serverState, serverNoteState)

    fun refreshAll() = refreshAll(ctx, draftsState, scope, repo, tabState, countsState, serverState, serverNoteState)

    fun duplicate(original: Draft) = duplicateDraft(ctx, draftsState, scope, repo, tabState, countsState, serverState, serverNoteState, messageState, original)

    fun startTemplate(template: Template) {
        val types = info?.optJSONArray("types")
        var type = template.type
        if (types != null) {
            // Prefer the server's spelling of a matching type.
            for (i in 0 until types.length()) {
                if (types.optString(i).equals(template.type, true)) type = types.optString(i)
            }
        }
        val fields = JSONObject().put("market", template.market).put("type", type)
            .put("bedrooms", template.beds).put("bathrooms", template.baths)
            .put("amenities", JSONArray(template.amenities))
        if (template.period.isNotEmpty()) fields.put("price_period", template.period)
        if (template.furnishing.isNotEmpty()) fields.put("furnishing", template.furnishing)
        showTemplates = false
        editing = Draft(UUID.randomUUID().toString(), fields, mutableListOf(), "draft", 0, 0, "", 0L)
    }

    fun statusChange(id: Int, status: String, done: String) = listScreenStatusChange(scope, repo, messageState, tabState, ctx, countsState, serverState, serverNoteState, id, status, done)

    // Runs once per entry into the composition. A missing or malformed cache leaves info null,
    // which keeps the Add button disabled, and leaves counts at its current value.
    LaunchedEffect(Unit) {
        info = readCache(ctx, "info")?.let { runCatching { JSONObject(it) }.getOrNull() }
        counts = readCache(ctx, "counts")?.let { runCatching { JSONObject(it) }.getOrNull() } ?: counts
    }
    // Reruns on every tab change. Compose cancels a still-running load when the tab changes again,
    // and the new run sets busy back to true itself. join() keeps busy on until this tab's load
    // has finished.
    LaunchedEffect(tab) {
        server = emptyList()
        filter = ""
        query = ""
        index = 0
        // busy shows the loading text until this tab's answer is in.
        busy = true
        loadServer().join()
        busy = false
    }

    // Recomputed on each composition. Status must match filter exactly, while query matches title,
    // market or city ignoring case: for example, "lis" matches a city of "Lisbon".
    val filtered = server.filter {
        (filter.isEmpty() || it.optString("status") == filter) &&
            (query.isEmpty() || it.optString("title").contains(query, true) ||
                it.optString("market").contains(query, true) ||
                it.optString("city").contains(query, true))
    }

    // market and type are remembered inside this branch, so they start fresh each time the dialog
    // opens. Create draft stays disabled until an area is chosen. It opens the editor on a new
    // draft with a random UUID id and then shows the photo prompt.
    if (showDialog) {
        var market by remember { mutableStateOf("") }
        var type by remember { mutableStateOf("Apartment") }
        AlertDialog(
            onDismissRequest = { showDialog = false },
            title = { Text("Add a property") },
            text = {
                Column {
                    val types = info?.optJSONArray("types")
                    // When types is null the range is empty, so types!! is only evaluated when the
                    // array exists.
                    val all = (0 until (types?.length() ?: 0)).map { types!!.optString(it) }
                    Text("Area", style = MaterialTheme.typography.labelMedium)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        (info?.optJSONArray("markets")?.let { a -> List(a.length()) { i -> name(a.optJSONObject(i)) } } ?: emptyList()).forEach { entry -> FilterChip(selected = market == entry, onClick = { market = entry }, label = { Text(entry) }) }
                    }
                    Spacer(Modifier.height(10.dp))
                    Text("Type", style = MaterialTheme.typography.labelMedium)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { all.forEach { entry -> FilterChip(selected = type == entry, onClick = { type = entry }, label = { Text(entry) }) } }
                }
            },
            confirmButton = { Button(enabled = market.isNotEmpty(), onClick = { showDialog = false; editing = Draft(UUID.randomUUID().toString(), JSONObject().put("market", market).put("type", type), mutableListOf(), "draft", 0, 0, "", 0L); showPicker = true }) { Text("Create draft") } },
            dismissButton = { TextButton(onClick = { showDialog = false }) { Text("Cancel") } },
        )
    }
    // Shown right after a draft is created. Later closes it and refreshes the lists instead of
    // starting the picker.
    if (showPicker) {
        AlertDialog(
            onDismissRequest = { showPicker = false },
            title = { Text("Add photos") },
            text = { Text("Take a photo now or choose from your library. You can add more later and reorder them.") },
            confirmButton = { Button(onClick = { showPicker = false; onPick() }) { Text("Choose photos") } },
            dismissButton = { TextButton(onClick = { showPicker = false; refreshAll() }) { Text("Later") } },
        )
    }

    if (showSheet) {
        var choice by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showSheet = false; choice = "" },
            title = { Text("What are you listing?") },
            text = {
                Column {
                    Text("The summary walks you through the rest: where it is, prices and what is included.", style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(12.dp))
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        listOf("property" to "A property", "furnished" to "A fully furnished place", "bedroom" to "A bedroom").forEach { (key, text) ->
                            FilterChip(selected = choice == key, onClick = { choice = key }, label = { Text(text) })
                        }
                    }
                }
            },
            confirmButton = {
                Button(enabled = choice.isNotEmpty(), onClick = {
                    showSheet = false
                    val next = when (choice) {
                        "furnished" -> JSONObject().put("mode", "short_term").put("type", "Apartment").put("bedrooms", 1).put("bathrooms", 1)
                            .put("amenities", JSONArray(listOf("Wi-Fi", "Air conditioning", "Washing machine", "TV", "Self check-in")))
                        "bedroom" -> JSONObject().put("mode", "room").put("type", "Apartment").put("bedrooms", 1).put("bathrooms", 1)
                            .put("amenities", JSONArray(listOf("Wi-Fi", "Air conditioning")))
                        else -> JSONObject().put("mode", "long_term").put("bedrooms", 1).put("bathrooms", 1).put("amenities", JSONArray(emptyList<String>()))
                    }
                    editing = Draft(UUID.randomUUID().toString(), next, mutableListOf(), "draft", 0, 0, "", 0L)
                    choice = ""
                }) { Text("Continue") }
            },
            dismissButton = { TextButton(onClick = { showSheet = false; choice = "" }) { Text("Cancel") } },
        )
    }

    // Opened by tapping a saved draft. Edit both puts the draft in the editor and reports its id
    // through onEdit.
    selected?.let { item ->
        AlertDialog(
            onDismissRequest = { selected = null },
            title = { Text(item.title) },
            text = { Text("What would you like to do with it?") },
            confirmButton = { Button(onClick = { editing = item; selected = null; onEdit(item.id) }) { Text("Edit") } },
            dismissButton = {
                Row {
                    TextButton(onClick = {
                        duplicate(item)
                        selected = null
                    }) { Text("Duplicate") }
                    // The draft is removed from storage first, so the refreshAll that follows
                    // rereads a list without it.
                    TextButton(onClick = {
                        Drafts.remove(ctx, item.id)
                        refreshAll()
                        selected = null
                    }) { Text("Delete") }
                }
            },
        )
    }
    // Registered with enabled set to true, so back presses handled here always go to back().
    BackHandler(true) { back() }
    // Copying the delegated state into a local val lets Kotlin smart-cast it to non-null for the
    // call.
    val editingDraft = editing
    // EditListing is composed alongside the branch below, not instead of it. Publishing closes the
    // editor, forwards the Int to onSubmitted and refreshes both lists.
    if (editingDraft != null) EditListing(session = session, draft = editingDraft, onChange = { }, onPublished = { editing = null; onSubmitted(it); refreshAll() }, back = { editing = null; refreshAll() })
    val active = open
    // Choosing edit in the detail moves that draft into the editor and closes the detail.
    if (active != null) ListingDetail(session = session, draft = active, onEdit = { editing = active; open = null }, back = { open = null }, onPreview = { live -> open = null; onPreview(live) })
    else Column(Modifier.fillMaxSize()) {
        // Add is enabled only once info has loaded from cache, since the Add dialog builds its
        // chips from info. The refresh icon runs a full sync.
        TopBar("Your properties", back, actions = { TextButton(onClick = { showDialog = true }, enabled = info != null) { Text("＋ Add") }; IconButton(onClick = { syncNow() }) { Icon(Icons.Default.Refresh, "Refresh") } })
        // The tab index is the key's position in labels: "active" is 0, "draft" 1, "inactive" 2
        // and "" (All) 3.
        TabRow(selectedTabIndex = labels.keys.indexOf(tab)) {
            labels.keys.forEach { entry ->
                Tab(selected = tab == entry, onClick = { tab = entry }, text = { Text(labels[entry] ?: entry) })
            }
        }
        Box(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                if (message.isNotEmpty()) Text(message, color = MaterialTheme.colorScheme.tertiary)
                if (serverNote.isNotEmpty()) {
                    Text(serverNote)
                    Spacer(Modifier.height(10.dp))
                }
                if (drafts.isNotEmpty()) Text("Saved on this phone", fontWeight = FontWeight.Bold)
                // "queued" and "sending" drafts show progress text. Any other state shows the
                // draft's note in the tertiary colour, or a prompt to connect when the note is
                // empty.
                drafts.forEach { draft ->
                    ListItem(
                        headlineContent = { Text(draft.title, maxLines = 1) },
                        colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.background),
                        supportingContent = {
                            if (draft.state == "queued") Text("Sending…")
                            else if (draft.state == "sending") Text("Sending and completing…")
                            else Text(
                                draft.note.ifEmpty { "Not sent yet. Connect to send." },
                                color = if (draft.note.isEmpty()) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.tertiary,
                            )
                        },
                        modifier = Modifier.clickable { selected = draft },
                    )
                }
                if (drafts.isNotEmpty()) {
                    Spacer(Modifier.height(12.dp))
                    Text("On the server")
                }
                if (busy) Text("Loading listings…", color = MaterialTheme.colorScheme.onSurfaceVariant)
                // busy is checked first, so an empty list during loading does not read as "Nothing
                // here yet". Once loaded, "No matches." means the server returned listings but
                // filter or query excluded them all.
                when {
                    busy -> Text("Loading…")
                    filtered.isEmpty() -> Text(if (server.isEmpty()) "Nothing here yet." else "No matches.")
                    else -> filtered.forEach { listing ->
                        val listingId = listing.optInt("id")
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .padding(vertical = 6.dp)
                                .clickable {
                                    // Rebuilding from the JSON text gives the opened Draft its own
                                    // copy, so edits to it do not change the object held in
                                    // server.
                                    val fields = JSONObject(listing.toString())
                                    // Photo URLs become a mutable list, and a listing without a
                                    // photos array gets an empty one.
                                    val photos = fields.optJSONArray("photos")?.let { a -> MutableList(a.length()) { n -> a.optString(n) } } ?: mutableListOf()
                                    // The "server-" prefix sets this id apart from the UUIDs given
                                    // to new local drafts. The numeric fields start at 0 and the
                                    // note empty.
                                    open = Draft("server-$listingId", fields, photos, listing.optString("status"), 0, 0, "", 0L)
                                },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            AsyncImage(
                                model = ImageRequest.Builder(ctx).data(listing.optString("cover").ifEmpty { null }).crossfade(true).build(),
                                contentDescription = null,
                                modifier = Modifier
                                    .clip(RoundedCornerShape(8.dp))
                                    .width(96.dp).aspectRatio(4f / 3f),
                            )
                            Column(Modifier.padding(start = 10.dp).fillMaxWidth()) {
                                // Statuses found in labels show their tab name, and any other
                                // status is shown as the raw string.
                                Text(labels[listing.optString("status")] ?: listing.optString("status"), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                Text(listing.optString("title"), maxLines = 1, fontWeight = FontWeight.SemiBold)
                                Text("${listing.optString("market")} · ${listing.optString("city")}", style = MaterialTheme.typography.bodySmall, maxLines = 1)
                            }
                        }
                    }
                }
            }
        }
    }
}
