/*
 * Builds the home tab as one LazyColumn whose sections share state holders remembered in
 * HomeScreen. On first composition, and again on retry, HomeRepoAction runs runHomeRepoAction,
 * which reloads the featured cards through homeScreenSelectChip and, in parallel, fetches home()
 * for the header and the city covers and counts. homeScreenSelectChip stamps the chosen index
 * before loading and drops answers for a chip that is no longer selected. homeScreenToggle edits a
 * Listing in place and reassigns the same list, which only notifies readers because cards uses
 * neverEqualPolicy.
 */
package com.gallania.app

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apartment
import androidx.compose.material.icons.outlined.Business
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Hotel
import androidx.compose.material.icons.outlined.House
import androidx.compose.material.icons.outlined.Insights
import androidx.compose.material.icons.outlined.Landscape
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.Savings
import androidx.compose.material.icons.outlined.School
import androidx.compose.material.icons.outlined.ViewInAr
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.toMutableStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ─── Home tab ─────────────────────────────────────────────────────────────────

/** Cities of the "Explore by Location" rail; home() supplies their covers and counts. */
internal val CITIES = listOf("Lagos", "Abuja", "Port Harcourt", "Accra")

/** The category strip: most browse by type or category, the map opens its web page. */
internal val CATS = listOf(
    Cat(Icons.Outlined.Apartment, "Apartments") { browse, _ -> browse("", "Apartment", "") },
    Cat(Icons.Outlined.House, "Houses") { browse, _ -> browse("", "House", "") },
    Cat(Icons.Outlined.Hotel, "Short-lets") { browse, _ -> browse("", "short-let", "") },
    Cat(Icons.Outlined.School, "Student") { browse, _ -> browse("", "student", "") },
    Cat(Icons.Outlined.Landscape, "Land") { browse, _ -> browse("", "Land", "") },
    Cat(Icons.Outlined.Business, "Commercial") { browse, _ -> browse("", "Commercial", "") },
    Cat(Icons.Outlined.Map, "Map Search") { _, web -> web("Map", "/search?view=map") },
)

/** Filters of the featured cards; extra is appended to the listings query as-is. */
internal val CHIPS = listOf(
    ChipOption("All", ""),
    ChipOption("For Rent", "&market=rent"),
    ChipOption("For Sale", "&market=sale"),
    ChipOption("Furnished", "&furnished=Furnished"),
)

/**
 * LazyRow uses path as each tile's key, so paths must be unique across TOOLS, or Compose throws on
 * duplicate keys.
 */
internal class Tool(val title: String, val path: String, val icon: ImageVector)

/** The "Powerful Real Estate Tools" tiles, each a web page. */
internal val TOOLS = listOf(
    Tool("Floor Plan Studio", "/account/studio", Icons.Outlined.ViewInAr),
    Tool("Rent Savings", "/account/rent-savings", Icons.Outlined.Savings),
    Tool("Property Performance", "/account/performance", Icons.Outlined.Insights),
)

/**
 * Navigation leaves the screen only through the callbacks, which are passed down to the sections
 * unchanged.
 */
@Composable
fun HomeScreen(
    repo: Repo,
    onOpenListing: (Int) -> Unit,
    onOpenBrowse: (market: String, category: String, query: String) -> Unit,
    onOpenWeb: (title: String, path: String) -> Unit,
    onOpenNotifications: () -> Unit,
    onOpenWorkspace: () -> Unit,
    onOpenSaved: () -> Unit,
    onOpenAi: () -> Unit,
    onOpenAccount: () -> Unit,
) {
    StatusBar(dark = true)
    val scope = rememberCoroutineScope()
    // HeroSection gets the holder itself, not its text.
    val search = remember { mutableStateOf("") }
    // Starts from the session name, so the header has a name before home() answers.
    val name = remember { mutableStateOf(repo.session.name) }
    val avatar = remember { mutableStateOf("") }
    val notices = remember { mutableStateOf(0) }
    val covers = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val counts = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    val chip = remember { mutableStateOf(0) }
    // Starts true, so the empty slot shows as loading before the first answer.
    val cardsLoading = remember { mutableStateOf(true) }
    // A favourite flips a card's saved flag in place and sets the same list again, so every write
    // counts as a change.
    val cards = remember { mutableStateOf<List<Listing>>(emptyList(), neverEqualPolicy()) }
    // Null means no failure; both the card load and the home() fetch write here.
    val error = remember { mutableStateOf<String?>(null) }
    // Remembered without keys, so the action is built once and retry reuses these same holders for
    // the life of the screen.
    val reload = remember { HomeRepoAction(scope, cardsLoading, error, repo, name, avatar, notices, covers, counts, chip, cards) }
    // Keyed on Unit, so it loads once on entering composition and not on each recomposition.
    LaunchedEffect(Unit) { reload() }
    // Rebuilt only when a new covers map is assigned, because that map is the remember key.
    val cityCover = remember(covers.value) { covers.value.toList().toMutableStateMap() }
    val cityCount = remember(counts.value) { counts.value.toList().toMutableStateMap() }
    // Two cards per row, e.g. 5 cards give rows of 2, 2 and 1.
    val rows = cards.value.chunked(2)
    // Copied into a local val so the when below can smart-cast it to non-null inside the item
    // lambda.
    val failed = error.value

    // Stable keys keep each section's item identity when the card rows between them come and go.
    LazyColumn(Modifier.fillMaxSize().background(Brand.bg)) {
        item(key = "header") {
            GreenHeader {
                Box(Modifier.weight(1f)) {
                    LsTopBar(
                        avatar = avatar.value, name = name.value, notices = notices.value,
                        onMenu = onOpenWorkspace, onAi = onOpenAi, onNotifications = onOpenNotifications, onProfile = onOpenAccount,
                    )
                }
                IconButton(onClick = onOpenSaved) { Icon(Icons.Outlined.FavoriteBorder, "Saved", tint = Color.White) }
            }
        }
        item(key = "hero") { HeroSection(onOpenBrowse, onOpenWeb, search)(this) }
        item(key = "categories") { CategoryRow(onOpenBrowse, onOpenWeb)(this) }
        item(key = "featured") { FeaturedSection(onOpenBrowse, scope, repo, chip, cardsLoading, cards, error)(this) }
        when {
            // An error wins over loaded cards, and retry reruns the whole reload, not just the
            // cards.
            failed != null -> item(key = "error") { Loadable(false, failed, { reload() }) {} }
            // Rows are empty both while loading and when the chip has no cards, so EmptyStateItem
            // gets cardsLoading.
            rows.isEmpty() -> item(key = "empty") { EmptyStateItem(cardsLoading)(this) }
            else -> items(rows.size) { ListRowItem(rows, 2, onOpenListing, scope, repo, cards)(this, it) }
        }
        item(key = "explore") { ExploreSection(onOpenBrowse, cityCover, cityCount)(this) }
        item(key = "tools") {
            LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(TOOLS, key = { it.path }) { CategoryTile(it.icon, it.title, OpenToolAction(onOpenWeb, it)) }
            }
        }
        // Calls the banner's invoke with the item scope as receiver.
        item(key = "tenants") { with(TenantManagementBanner(onOpenWeb)) { invoke() } }
        item(key = "end") { Spacer(Modifier.height(24.dp)) }
    }
}

/**
 * The screen's (re)load, run by HomeRepoAction with the states untyped: the featured cards of the
 * selected chip, and the header and the city covers and counts from home(). A failure of either
 * shows in error.
 */
@Suppress("UNCHECKED_CAST")
internal fun runHomeRepoAction(
    scope: CoroutineScope,
    cardsLoading: MutableState<*>,
    error: MutableState<*>,
    repo: Repo,
    name: MutableState<*>,
    avatar: MutableState<*>,
    notices: MutableState<*>,
    covers: MutableState<*>,
    counts: MutableState<*>,
    chip: MutableState<*>,
    cards: MutableState<*>,
): Any? {
    // These casts are unchecked, so a holder of another type fails only later, where its value is
    // read or written.
    val err = error as MutableState<String?>
    val selected = chip as MutableState<Int>
    // Reuses the chip already selected, so a retry keeps the user's filter.
    homeScreenSelectChip(scope, repo, selected, cardsLoading as MutableState<Boolean>, cards as MutableState<List<Listing>>, err, selected.value)
    // The returned Job covers only the home() fetch; the card load runs in its own coroutine and
    // is not cancelled with it.
    return scope.launch {
        // Runs alongside the card load; if both fail, whichever finishes last leaves its message
        // in error.
        online { repo.home() }.onSuccess { j ->
            val u = j.optJSONObject("user")
            (name as MutableState<String>).value = u?.str("name") ?: name.value
            (avatar as MutableState<String>).value = img(u?.str("avatar").orEmpty())
            (notices as MutableState<Int>).value = j.optJSONObject("kpi")?.optInt("unread_notifications") ?: 0
            // associate keeps the last entry when two cities share a name.
            val cities = objects(j.optJSONArray("cities"))
            (covers as MutableState<Map<String, String>>).value = cities.associate { str(it, "name") to img(str(it, "cover")) }
            (counts as MutableState<Map<String, Int>>).value = cities.associate { str(it, "name") to it.optInt("count") }
        }.onFailure { err.value = it.friendly() }
    }
}

/** Selects chip [i] and loads its featured cards; an answer for a chip no longer selected is dropped. */
internal fun homeScreenSelectChip(
    scope: CoroutineScope,
    repo: Repo,
    chip: MutableState<Int>,
    cardsLoading: MutableState<Boolean>,
    cards: MutableState<List<Listing>>,
    error: MutableState<String?>,
    i: Int,
) {
    // Set before launching, so the guard below compares against the newest tap: tapping chip 1
    // then chip 2 makes chip 1's late answer be dropped.
    chip.value = i
    // Clearing error here also removes the error item, so the list shows the empty or loading slot
    // during the load.
    cardsLoading.value = true
    error.value = null
    scope.launch {
        // Always asks for page 1 of the featured listings, adds the chip's extra filter, and keeps
        // only the list from the returned pair; i must be an index of CHIPS.
        online { repo.listings("", "", "", "featured", "", 1, CHIPS[i].extra).first }
            .onSuccess { if (chip.value == i) cards.value = it }
            .onFailure { if (chip.value == i) error.value = it.friendly() }
        // Only the coroutine of the current chip ends loading, after either success or failure.
        if (chip.value == i) cardsLoading.value = false
    }
}

/** Saves or unsaves [listing] and redraws the cards with the server's answer. */
internal fun homeScreenToggle(scope: CoroutineScope, cards: MutableState<List<Listing>>, repo: Repo, listing: Listing) {
    // No failure branch, so a failed toggle leaves the card unchanged and shows nothing.
    scope.launch {
        online { repo.toggleSave(listing.id) }.onSuccess { saved ->
            listing.saved = saved
            // The same list is reassigned after its item was changed in place; only cards'
            // neverEqualPolicy turns this into a change.
            cards.value = cards.value
        }
    }
}

/** A section title with an optional action link on the right. */
@Composable
fun Heading(title: String, action: String, onAction: () -> Unit) {
    // The title's weight pushes the action link to the right edge.
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), color = Brand.ink, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
        // An empty action string hides the link.
        if (action.isNotEmpty()) Text(action, Modifier.clickable(onClick = onAction), color = Brand.primary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** A filter chip of the featured cards. */
@Composable
fun Chip(label: String, selected: Boolean, onClick: () -> Unit) = Pill(label, selected, onClick)

/** An icon over a short label, on a small white card. */
@Composable
fun CategoryTile(icon: ImageVector, label: String, onClick: () -> Unit) {
    Surface(onClick = onClick, shape = RoundedCornerShape(14.dp), color = Brand.Card, shadowElevation = 1.dp) {
        // The fixed 88dp width keeps every tile the same size in the rails, and labels wrap to at
        // most two lines.
        Column(Modifier.width(88.dp).padding(horizontal = 6.dp, vertical = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(icon, null, Modifier.size(26.dp), tint = Brand.primary)
            Text(label, Modifier.padding(top = 6.dp), color = Brand.ink, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, maxLines = 2)
        }
    }
}

/** A city's cover photo with its name and number of properties; the same size as the rail's "See all" card. */
@Composable
fun CityCard(name: String, cover: String, count: Int, onClick: () -> Unit) {
    // A fixed 116 by 104dp card.
    Surface(onClick = onClick, modifier = Modifier.width(116.dp).height(104.dp), shape = RoundedCornerShape(12.dp), color = Brand.mintSoft, shadowElevation = 2.dp) {
        Box {
            // With no cover URL, the mint background shows through the scrim instead.
            if (cover.isNotEmpty()) AsyncImage(cover, name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            // Darkens the photo so the white text stays readable.
            Box(Modifier.fillMaxSize().background(Brand.Scrim))
            Column(Modifier.align(Alignment.BottomStart).padding(10.dp)) {
                Text(name, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                // Only a count of 1 is singular; 0 reads as "0 properties".
                Text(if (count == 1) "1 property" else "$count properties", color = Color.White.copy(alpha = 0.9f), fontSize = 11.sp)
            }
        }
    }
}

/** The label of the search bar's map pill. */
@Composable
internal fun MapButtonContent() {
    // A fixed 44dp height keeps the pill the same height whatever the text size.
    Row(Modifier.padding(horizontal = 14.dp).height(44.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Outlined.Map, null, Modifier.size(18.dp), tint = Color.White)
        Text("Map", Modifier.padding(start = 6.dp), color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}
