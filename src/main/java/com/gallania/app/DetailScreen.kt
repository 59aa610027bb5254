/*
 * Shows one listing's details after loading them by key, and lets the user save, report, compare,
 * message or call its owner. `load` fetches the detail through `online { repo.detail(key) }` and
 * fills `d`. `Loadable` shows progress, or an error with `load` as its retry, until `d` has a
 * value. Every piece of state is remembered against `key`, so a new key starts from a clean
 * screen. The enquiry dialog hands its shared states to `DetailSendButton`. The report dialog
 * sends the report as soon as a reason is tapped, and the result shows in the `notice` line under
 * the top bar.
 */
package com.gallania.app

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.launch

/**
 * The reasons listed in the report dialog, in this order. The tapped string is passed unchanged to
 * `repo.report`.
 */
private val REPORT_REASONS = listOf("Suspected scam or fraud", "Fake property or photos",
    "Wrong price or details", "Already rented or sold")

/**
 * One listing, by id or by a deep link's slug: photos, price and facts, description, amenities, the
 * owner and the ways to reach them, the map and similar listings. Save and report sit in the top bar.
 */
@Composable
fun DetailScreen(
    repo: Repo,
    key: String,
    onBack: () -> Unit,
    onOpenListing: (Int) -> Unit,
    onOpenChat: (Int) -> Unit,
    onOpenWeb: (String, String) -> Unit,
    inCompare: Boolean,
    onToggleCompare: (Listing) -> Unit,
    onOpenMap: (MapTarget, Boolean) -> Unit,
) {
    StatusBar(false)
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Plain MutableState objects: DetailSendButton and sendEnquiry take them as they are.
    val d = remember(key) { mutableStateOf<Detail?>(null) }
    // `text` is the enquiry draft and `enquiry` opens its dialog. `note` is the red line under the
    // text field. All of these reset when `key` changes.
    val text = remember(key) { mutableStateOf("") }
    val enquiry = remember(key) { mutableStateOf(false) }
    val note = remember(key) { mutableStateOf("") }
    val sending = remember(key) { mutableStateOf(false) }
    var loading by remember(key) { mutableStateOf(true) }
    var error by remember(key) { mutableStateOf("") }
    var saved by remember(key) { mutableStateOf(false) }
    var reporting by remember(key) { mutableStateOf(false) }
    var notice by remember(key) { mutableStateOf("") }

    // `loading` is set and `error` cleared before the call, and `loading` is cleared after either
    // outcome, so a retry from `Loadable` starts clean. On success `saved` is seeded from
    // `base.saved`, so the heart matches the server's state.
    fun load() { scope.launch { loading = true; error = ""; online { repo.detail(key) }.onSuccess { d.value = it; saved = it.base.saved }.onFailure { error = it.friendly() }; loading = false } }
    // Runs `load` on first composition and again whenever `key` changes, for example when a
    // similar listing is opened.
    LaunchedEffect(key) { load() }

    Column(Modifier.fillMaxSize().background(Brand.bg)) {
        TopBar("Property details", onBack = onBack) {
            // Save and report appear only once a detail has loaded, because both need the listing
            // id.
            val id = d.value?.base?.id
            if (id != null) {
                // The heart takes the value `toggleSave` returns rather than flipping locally. A
                // failure leaves `saved` as it was and shows the error in the notice line.
                IconButton(onClick = { scope.launch { online { repo.toggleSave(id) }.onSuccess { saved = it }.onFailure { notice = it.friendly() } } }) {
                    Icon(if (saved) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, if (saved) "Saved" else "Save", tint = if (saved) Brand.danger else Brand.ink)
                }
                IconButton(onClick = { reporting = true }) { Icon(Icons.Outlined.Flag, "Report", tint = Brand.ink) }
            }
        }
        if (notice.isNotEmpty()) Text(notice, Modifier.fillMaxWidth().background(Brand.mintSoft).padding(horizontal = 20.dp, vertical = 10.dp), color = Brand.primary, fontSize = 13.sp)
        Loadable(loading, error, ::load) {
            // If the state holds no detail, nothing is drawn inside `Loadable`.
            val detail = d.value ?: return@Loadable
            val l = detail.base
            // Built once and shared by both map buttons. The Boolean passed to `onOpenMap` is
            // false for viewing and true for directions.
            val target = MapTarget(l.title, detail.address, l.area, l.cover, l.lat, l.lng)
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                // With no gallery photos the cover alone is used. An empty cover gives an empty
                // list, so only the mint block shows.
                DetailPhotos(detail.photos.ifEmpty { listOf(l.cover).filter { it.isNotEmpty() } }, l.title)
                Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(l.badge, color = Brand.primary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Text(l.priceText + l.periodText, color = Brand.ink, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
                    Text(l.title, color = Brand.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text(detail.address.ifEmpty { l.area }, color = Brand.muted, fontSize = 14.sp)

                    DetailHeading("Facts")
                    // `listOfNotNull` drops optional facts that are null, and the filter then
                    // drops empty values. For example, null bedrooms or an empty furnishing gives
                    // no row. A size of 85.7 shows as "85 sqm" because `toInt` truncates. Views
                    // always shows, since its text is never empty.
                    listOfNotNull(
                        "Type" to l.type,
                        l.bedrooms?.let { "Bedrooms" to "$it" }, l.bathrooms?.let { "Bathrooms" to "$it" },
                        detail.toilets?.let { "Toilets" to "$it" }, l.parking?.let { "Parking" to "$it" },
                        if (l.size > 0) "Size" to "${l.size.toInt()} ${l.sizeUnit}" else null,
                        "Furnishing" to detail.furnishing, "Condition" to detail.condition,
                        detail.yearBuilt?.let { "Year built" to "$it" }, "Reference" to detail.ref, "Views" to "${detail.views}",
                    ).filter { it.second.isNotEmpty() }.forEach { (k, v) -> DetailFact(k, v) }

                    if (detail.description.isNotEmpty()) {
                        DetailHeading("Description")
                        Text(detail.description, color = Brand.ink, fontSize = 14.sp, lineHeight = 20.sp)
                    }
                    if (detail.amenities.isNotEmpty()) {
                        DetailHeading("Amenities")
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Items are built by index, and `DetailStringItem` gets the whole list
                            // along with the index.
                            items(detail.amenities.size) { i -> DetailStringItem(i, detail.amenities) }
                        }
                    }

                    DetailHeading("Listed by")
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Avatar("", l.ownerName, 44.dp)
                        Column(Modifier.padding(start = 12.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(l.ownerName, color = Brand.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                                if (l.ownerVerified) Icon(Icons.Filled.Verified, "Verified", Modifier.padding(start = 4.dp).size(16.dp), tint = Brand.primary)
                            }
                            // Only the first letter is capitalised, so "agent" shows as "Agent".
                            if (detail.ownerType.isNotEmpty()) Text(detail.ownerType.replaceFirstChar { it.uppercase() }, color = Brand.muted, fontSize = 12.sp)
                        }
                    }
                    // Your own listing has no one to contact.
                    if (detail.own) Text("This is your listing.", color = Brand.muted, fontSize = 13.sp)
                    else {
                        // Opening the dialog clears any earlier error note but keeps the text
                        // already typed.
                        PrimaryButton("Send enquiry", { note.value = ""; enquiry.value = true }, Modifier.fillMaxWidth())
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            if (detail.phone.isNotEmpty()) OutlineButton("Call", {
                                // Only digits and '+' are kept, so "+234 (0) 801-234" dials
                                // "+2340801234". Any exception from starting the dialer is
                                // swallowed.
                                try { ctx.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + detail.phone.filter { it.isDigit() || it == '+' }))) } catch (e: Exception) {}
                            }, Modifier.weight(1f))
                            if (detail.whatsapp.isNotEmpty()) OutlineButton("WhatsApp", {
                                openInBrowser(ctx, "https://wa.me/" + detail.whatsapp.filter { it.isDigit() })
                            }, Modifier.weight(1f))
                        }
                    }
                    // Whether the listing is in compare comes from the caller through `inCompare`.
                    // This screen only reports the toggle.
                    OutlineButton(if (inCompare) "Remove from compare" else "Add to compare", { onToggleCompare(l) }, Modifier.fillMaxWidth())
                    if (detail.hasFloorPlan) OutlineButton("View floor plan", { onOpenWeb("Floor plan", detail.floorPlanUrl) }, Modifier.fillMaxWidth())

                    DetailHeading("Location")
                    Surface(shape = RoundedCornerShape(16.dp), color = Brand.Card) {
                        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(l.title, color = Brand.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            if (l.area.isNotEmpty()) Text(l.area, color = Brand.muted, fontSize = 13.sp)
                            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                OutlineButton("View on map", { onOpenMap(target, false) }, Modifier.weight(1f))
                                OutlineButton("Directions", { onOpenMap(target, true) }, Modifier.weight(1f))
                            }
                        }
                    }

                    if (detail.similar.isNotEmpty()) {
                        DetailHeading("Similar properties")
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            // Tapping a similar listing opens it by id through `onOpenListing`.
                            items(detail.similar.size) { i -> DetailListingItem(i, detail.similar) { onOpenListing(it.id) } }
                        }
                    }
                }
            }
        }
    }

    // Drawn outside the main column so it overlays the whole screen. Sending, and any follow-up
    // such as `onOpenChat`, is left to `DetailSendButton`, which gets the same state objects.
    if (enquiry.value) AlertDialog(
        onDismissRequest = { enquiry.value = false },
        title = { Text("Message the owner") },
        text = {
            Column {
                OutlinedTextField(text.value, { text.value = it }, Modifier.fillMaxWidth(), placeholder = { Text("Hi, is this property still available?") }, minLines = 3)
                if (note.value.isNotEmpty()) Text(note.value, Modifier.padding(top = 8.dp), color = Brand.danger, fontSize = 12.sp)
            }
        },
        confirmButton = { DetailSendButton(sending, note, scope, repo, d, text, enquiry, onOpenChat) },
        dismissButton = { TextButton({ enquiry.value = false }) { Text("Cancel") } },
    )
    if (reporting) AlertDialog(
        onDismissRequest = { reporting = false },
        title = { Text("Report this property") },
        text = {
            Column {
                REPORT_REASONS.forEach { reason ->
                    Text(reason, Modifier.fillMaxWidth().clickable {
                        // Picking a reason sends the report at once; the server's answer shows under the top bar.
                        reporting = false
                        val id = d.value?.base?.id ?: 0
                        // A successful report shows the server's returned text as the notice, and
                        // a failure shows its friendly message there instead.
                        scope.launch { online { repo.report(id, reason) }.onSuccess { notice = it }.onFailure { notice = it.friendly() } }
                    }.padding(vertical = 12.dp), fontSize = 14.sp)
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton({ reporting = false }) { Text("Cancel") } },
    )
}

/** The photos, one per page, with the page count; a plain mint block when there are none. */
@Composable
private fun DetailPhotos(photos: List<String>, title: String) {
    // The page count is read from `photos.size`, so an empty list gives no pages and the mint
    // background shows alone.
    val pager = rememberPagerState { photos.size }
    Box(Modifier.fillMaxWidth().height(260.dp).background(Brand.mintSoft)) {
        HorizontalPager(pager, Modifier.fillMaxSize()) { p ->
            AsyncImage(photos[p], title, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        // The counter is 1-based, so the first of 5 photos reads "1/5". It is hidden when there is
        // one photo or none.
        if (photos.size > 1) Text(
            "${pager.currentPage + 1}/${photos.size}",
            Modifier.align(Alignment.BottomEnd).padding(12.dp).background(Brand.Deep, RoundedCornerShape(8.dp)).padding(horizontal = 8.dp, vertical = 3.dp),
            color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * A section title whose top padding adds to the column's spacing to set sections apart.
 */
@Composable
private fun DetailHeading(text: String) {
    Text(text, Modifier.padding(top = 10.dp), color = Brand.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
}

/**
 * A label on the left and its value on the right. `SpaceBetween` pushes the two to opposite edges
 * of the full width.
 */
@Composable
private fun DetailFact(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = Brand.muted, fontSize = 14.sp)
        Text(value, color = Brand.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}
