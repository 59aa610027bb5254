package com.gallania.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
fun App(session: Session, link: MutableState<String?>) {
    val ctx = LocalContext.current
    // Only trust a stored token when the user chose to stay signed in; otherwise drop it and
    // require a proper sign-in.
    remember {
        if (session.signedIn() && !session.keep && !Launch.signedIn) session.clear()
        // The block only needs a value to remember, so it runs once per composition; the 0 is
        // never read.
        0
    }
    // intro → auth → main. A signed-in start goes through the biometric gate first when the user
    // enabled it and the device supports it.
    var phase by remember {
        mutableStateOf(
            if (!session.signedIn()) "intro"
            else if (session.bio && !Launch.signedIn && Bio.available(ctx)) "bio"
            else "main"
        )
    }
    // The intro cinematic plays only on the very first open — and never under reduced motion.
    var introFilm by remember { mutableStateOf(!Launch.played && !reducedMotion(ctx)) }
    // Catch a dead session: while the main shell is open, check every 3 s and drop back to the
    // sign-in screen once the session is gone.
    LaunchedEffect(phase) {
        // Setting phase to "auth" restarts this effect, which ends the loop. The first check comes
        // 3 s after entering main.
        while (phase == "main") {
            delay(3000)
            if (!session.signedIn()) {
                Launch.signedIn = false
                Launch.notice = "Your session has ended. Please sign in again."
                phase = "auth"
            }
        }
    }
    // Fetch the first page of listings once at start.
    LaunchedEffect(Unit) { online { Repo(session).listings("", "", "", "", "", 1) } }
    Box(Modifier.fillMaxSize()) {
        when (phase) {
            "intro" -> Onboarding({ phase = "auth" })
            "auth"  -> AuthScreen(session, false, onSignedIn = {
                // A fresh, deliberate sign-in: clear any notice left over from an expired session.
                Launch.signedIn = true; Launch.notice = ""
                phase = "main"
            }, onBack = { phase = "intro" }, notice = Launch.notice)
            "bio"   -> BiometricGate({ Launch.signedIn = true; phase = "main" }, { phase = "auth" })
            else    -> MainShell(session, link, {
                // Clear this account's local drafts on sign-out.
                Drafts.clearAll(ctx)
                Launch.signedIn = false; Launch.notice = ""
                phase = "auth"
            })
        }
        // The intro film overlays the current screen until it finishes.
        if (introFilm) IntroFilm({ introFilm = false; Launch.played = true })
    }
    // This also marks the film as played when reduced motion suppressed it, so it is not offered
    // later.
    if (!introFilm) Launch.played = true
}

@Composable
fun MainShell(session: Session, link: MutableState<String?>, onSignedOut: () -> Unit) {
    // One Repo serves the whole shell for as long as it stays composed.
    val repo = remember { Repo(session) }
    var tab by remember { mutableIntStateOf(0) }
    val stack = remember { mutableStateListOf<Screen>() }
    fun push(screen: Screen) { stack.add(screen) }
    // Popping an empty stack is a no-op.
    fun pop() { if (stack.isNotEmpty()) stack.removeAt(stack.lastIndex) }
    var browseMarket by remember { mutableStateOf("") }
    var browseCategory by remember { mutableStateOf("") }
    var browseQuery by remember { mutableStateOf("") }
    val compare = remember { mutableStateListOf<Listing>() }         // listing-to-listing compare set
    val ctx = LocalContext.current
    // Unread message count for the bottom bar badge, polled from home every 30 s.
    var unreadMsgs by remember { mutableIntStateOf(0) }
    LaunchedEffect(Unit) {
        while (true) {
            // A missing "kpi" object counts as 0. A failed request leaves the previous count.
            online { repo.home() }.onSuccess { unreadMsgs = it.optJSONObject("kpi")?.optInt("unread_messages") ?: 0 }
            delay(30000)
        }
    }
    // Every 15 s, flush buffered offline writes and sync drafts while any are waiting.
    LaunchedEffect(Unit) {
        while (true) {
            // Flush and sync share one try. If flush throws, sync is skipped until the next round.
            if (session.pending() > 0 || Drafts.waiting(ctx) > 0) online { session.flush(); Drafts.sync(ctx, session) }
            delay(15000)
        }
    }
    // Set up alerts and ask for the notification permission on Android 13+.
    val askNotify = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { _ -> }
    LaunchedEffect(Unit) {
        Alerts.setup(ctx)
        // POST_NOTIFICATIONS is a runtime permission only from API 33. The launcher ignores the
        // result.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            askNotify.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    // Ids become string keys so deep-linked keys, which need not be numeric, use the same screen
    // type.
    val openListing = { id: Int -> push(ListingScreen(id.toString())) }
    // Paths with a native screen open natively; everything else opens as an in-app web page.
    val openWeb = { title: String, path: String ->
        when {
            // My listings is a tab rather than a pushed screen; the stack is cleared so the tab is
            // actually visible.
            path == "/account/listings" -> { stack.clear(); tab = 2 }
            (path == "/tenant-management" && title == "Tenant Management") -> push(TenantsRoute)
            (path == "/account/profile" && title == "My Profile") -> push(ProfileRoute)
            path == "/account/security" -> push(SecurityRoute)
            (path == "/help" && title == "Help & Support") -> push(HelpRoute)
            else -> push(WebRoute(title, path))
        }
    }
    // Matches by id, so toggling removes a listing already in the set. Only three fit: with 3
    // selected, tapping a fourth does nothing.
    val toggleCompare: (Listing) -> Unit = { l -> val i = compare.indexOfFirst { it.id == l.id }; if (i >= 0) compare.removeAt(i) else if (compare.size < 3) compare.add(l) }
    // Open a deep-linked listing and consume the link (once).
    val pending = link.value
    // Keyed on the link value, so each new link runs this again; the reset to null reruns it
    // harmlessly.
    LaunchedEffect(pending) {
        pending?.let { path ->
            val key = path.removePrefix("/property/").substringBefore("/").substringBefore("?")
            if (key.isNotEmpty()) { stack.clear(); push(ListingScreen(key)) }
            // The link is consumed even when no key was found, so a bad link is not acted on
            // again.
            link.value = null
        }
    }
    val openBrowse = { market: String, category: String, query: String ->
        browseMarket = market; browseCategory = category; browseQuery = query; tab = 1
    }
    // Android back first leaves an open detail/sub-screen, then returns to Home, then exits.
    BackHandler(enabled = stack.isNotEmpty()) { pop() }
    // The two handlers are never enabled together. With an empty stack on Home both are off and
    // the system handles back.
    BackHandler(enabled = stack.isEmpty() && tab != 0) { tab = 0 }

    // The Scaffold adds no window insets of its own to the content.
    Scaffold(containerColor = Brand.bg, contentWindowInsets = WindowInsets(0, 0, 0, 0), bottomBar = {
        LsBottomBar(selected = tab, unread = unreadMsgs, onSelect = { stack.clear(); tab = it })
    }) { pad ->
        Box(Modifier.fillMaxSize().padding(pad)) {
        Column(Modifier.fillMaxSize()) {
            // Offline awareness: a small banner with the number of writes still waiting.
            if (repo.offline) OfflineBanner(pending = session.pending() + Drafts.waiting(ctx))
            // Top-level tabs; pushed screens are drawn above the Scaffold.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // Any tab outside 0–3 shows Account; 4 is the value used for it.
                when (tab) {
                    0 -> HomeScreen(repo, onOpenListing = openListing, onOpenBrowse = openBrowse, onOpenWeb = openWeb, onOpenNotifications = { push(NotificationsRoute) }, onOpenWorkspace = { push(WorkspaceRoute) }, onOpenSaved = { push(SavedRoute) }, onOpenAi = { push(AiRoute) }, onOpenAccount = { stack.clear(); tab = 4 })
                    1 -> BrowseScreen(repo, browseMarket, browseCategory, browseQuery, onOpenListing = openListing, onOpenWeb = openWeb, onOpenChat = { id -> push(ChatRoute(id)) }, onOpenNotifications = { push(NotificationsRoute) })
                    2 -> ListScreen(session, repo, openWeb = openWeb, onBack = { tab = 0 }, openNotifications = { push(NotificationsRoute) }, openAi = { push(AiRoute) }, openAccount = { stack.clear(); tab = 4 }, openMenu = { push(WorkspaceRoute) })
                    3 -> MessagesScreen(repo, openChat = { id -> push(ChatRoute(id)) }, openListing = openListing, onNewMessage = { stack.clear(); tab = 1 }, openMenu = { push(WorkspaceRoute) }, openAi = { push(AiRoute) }, openNotifications = { push(NotificationsRoute) }, openAccount = { stack.clear(); tab = 4 }, openWeb = openWeb)
                    else -> AccountScreen(repo, onOpenWeb = openWeb, onOpenSaved = { push(SavedRoute) }, onOpenNotifications = { push(NotificationsRoute) }, onOpenWorkspace = { push(WorkspaceRoute) }, onOpenAi = { push(AiRoute) }, onSignOut = { session.signOut(); Alerts.stop(ctx); onSignedOut() })
                }
            }
        }
        // Compare tray: shows once 2+ properties are selected and no screen is pushed.
        if (compare.size >= 2 && stack.isEmpty()) CompareBar(compare.size, onOpen = { push(CompareRoute) }, onClear = { compare.clear() }, modifier = Modifier.align(Alignment.BottomCenter))
        } // padded Box
    }
    // Later entries draw over earlier ones, so the last pushed is on top. Every entry stays
    // composed and keeps its state while covered.
    stack.forEachIndexed { index, screen ->
        // Each pushed screen covers the shell and swallows taps meant for what lies beneath.
        Box(Modifier.fillMaxSize().background(Brand.bg).pointerInput(Unit) { detectTapGestures { } }) {
            when (screen) {
                is ListingScreen -> DetailScreen(repo, screen.key, onBack = { pop() }, onOpenListing = openListing, onOpenChat = { id -> push(ChatRoute(id)) }, onOpenWeb = openWeb, inCompare = compare.any { it.id.toString() == screen.key || it.slug == screen.key || it.id == (screen.key.toIntOrNull() ?: -1) }, onToggleCompare = toggleCompare, onOpenMap = { tg, a -> push(MapRoute(tg, a)) })
                is ChatRoute -> ChatScreen(repo, screen.id, onBack = { pop() }, openListing = openListing)
                is WebRoute -> Column(Modifier.fillMaxSize()) { StatusBar(false); var t by remember(index) { mutableStateOf(screen.title) }; TopBar(t, onBack = { pop() }); WebPage(session, screen.path, Modifier.weight(1f).navigationBarsPadding(), onTitle = { t = it }) }
                SavedRoute -> SavedScreen(repo, onBack = { pop() }, openListing = openListing)
                NotificationsRoute -> NotificationsScreen(repo, onBack = { pop() }, openWeb = openWeb)
                WorkspaceRoute -> WorkspaceScreen(repo, onBack = { pop() }, openListing = openListing, openWeb = openWeb)
                CompareRoute -> CompareScreen(compare, onBack = { pop() }, onRemove = { l -> compare.removeAll { it.id == l.id } }, openListing = openListing)
                // These sub-screens push a web page directly, so openWeb's native-screen routing
                // does not apply to their links.
                TenantsRoute -> TenantsScreen(repo, onBack = { pop() }, openWeb = { t, p -> push(WebRoute(t, p)) })
                ProfileRoute -> ProfileScreen(repo, onBack = { pop() }, openWeb = { t, p -> push(WebRoute(t, p)) })
                SecurityRoute -> SecurityScreen(repo, onBack = { pop() }, openWeb = { t, p -> push(WebRoute(t, p)) }, onSignedOut = { Alerts.stop(ctx); onSignedOut() })
                HelpRoute -> HelpScreen(repo, onBack = { pop() }, openWeb = { t, p -> push(WebRoute(t, p)) }, openAi = { push(AiRoute) })
                AiRoute -> AiScreen(repo, onBack = { pop() }, openWeb = openWeb, openListing = openListing)
                is MapRoute -> MapScreen(screen.target, screen.auto, onBack = { pop() })
            }
        }
    }
}
