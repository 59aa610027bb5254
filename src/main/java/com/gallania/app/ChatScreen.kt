/*
 * Shows one chat about a property listing: a header with the other user's name and listing, a
 * message list, quick replies, an input row and block and report dialogs. Every state holder is
 * created per chat id. The holders themselves, not their values, go to loadChat, sendDraft and the
 * picker helpers so those helpers can write loading, error, info, sending, draft and notice state.
 * A LaunchedEffect keyed on id loads the chat and then polls it. Block and report run in the
 * screen's coroutine scope, and their outcome reaches the user through the notice line.
 */
package com.gallania.app

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Canned questions shown as a row of chips, only while the draft is empty; each chip gets
 * draftState, the same holder the input field edits.
 */
private val QUICK =
    listOf("Is this property still available?", "When can I come for an inspection?",
           "Is the price negotiable?", "Please share more photos.")

/** Chat: polls every 5s; attach menu with image and document pickers, and block/report actions. */
@Composable
fun ChatScreen(repo: Repo, id: Int, onBack: () -> Unit, openListing: (Int) -> Unit = {}) {
    StatusBar(false)
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keying remember on id resets every value when the screen is reused for another chat, so
    // messages, draft and notice from the previous chat do not carry over. The MutableState is
    // kept as a val so it can be handed to helpers, while the delegated var is read in
    // composition.
    val infoState = remember(id) { mutableStateOf<Repo.ChatInfo?>(null) }
    var info by infoState
    val loadingState = remember(id) { mutableStateOf(true) }
    var loading by loadingState
    val errorState = remember(id) { mutableStateOf("") }
    var error by errorState
    val draftState = remember(id) { mutableStateOf("") }
    var draft by draftState
    val sendingState = remember(id) { mutableStateOf(false) }
    var sending by sendingState
    val noticeState = remember(id) { mutableStateOf("") }
    var notice by noticeState
    // The menu and dialog flags are keyed on id as well, so an open menu or dialog closes when the
    // chat changes.
    var menu by remember(id) { mutableStateOf(false) }
    var attachMenu by remember(id) { mutableStateOf(false) }
    var showBlock by remember(id) { mutableStateOf(false) }
    var showReport by remember(id) { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // Empty until the first load fills info, so the list and the scroll effect below see zero
    // messages at first.
    val msgs = info?.msgs ?: emptyList()

    // Loads once, then reloads every 5 s with quiet = true until the id changes or the screen
    // leaves composition, which cancels the loop.
    LaunchedEffect(id) {
        loadChat(scope, repo, id, infoState, errorState, loadingState)
        while (true) {
            delay(5000L)
            loadChat(scope, repo, id, infoState, errorState, loadingState,
                quiet = true)
        }
    }
    // Keyed on the message count, so it runs only when the count changes; going from 12 to 13
    // messages scrolls to index 12, while a poll returning the same 13 does not move a user who
    // has scrolled up.
    LaunchedEffect(msgs.size) {
        if (msgs.isNotEmpty()) listState.animateScrollToItem(msgs.size - 1)
    }
    // GetContent hands back null when the user cancels the picker; the callback forwards the uri
    // unchanged to sendPickedImage.
    val pickImage = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri ->
        sendPickedImage(scope, ctx, sendingState, noticeState, repo, id,
            draftState, infoState, errorState, loadingState, uri)
    }
    // Uses the same contract as the image picker; only the MIME filter passed at launch and the
    // helper that uploads the result differ.
    val pickDoc = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri ->
        sendPickedFile(scope, ctx, sendingState, noticeState, repo, id,
            draftState, infoState, errorState, loadingState, uri)
    }

    // imePadding keeps the input row above the soft keyboard, and statusBarsPadding and
    // navigationBarsPadding keep the content clear of the system bars.
    Column(
        Modifier.fillMaxSize().background(Brand.bg)
            .statusBarsPadding().imePadding().navigationBarsPadding(),
    ) {
        // Header
        Row(
            Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 4.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                KolaIcon("‹", 22, Brand.ink, Modifier.padding(2.dp), bold = true)
            }
            // Before the first load, empty strings are passed for the avatar and name.
            Avatar(info?.avatar ?: "", info?.name ?: "", 40.dp)
            Column(Modifier.padding(start = 10.dp).weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f, fill = false) lets a long name shrink and ellipsize so the
                    // verified badge after it stays visible.
                    Text((info?.name ?: "").ifEmpty { "Conversation" }, fontWeight = FontWeight.Bold,
                        fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f, fill = false))
                    if (info?.verified == true) {
                        Icon(Icons.Filled.Verified, "Verified",
                            tint = Brand.primary, modifier = Modifier.padding(start = 4.dp).size(16.dp))
                    }
                }
                // The !! on the next line holds because isNullOrEmpty is true when info is null,
                // so this branch runs only with a loaded info.
                if (!info?.propTitle.isNullOrEmpty())
                    Text(info!!.propTitle, fontSize = 12.sp, color = Brand.muted,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Box {
                IconButton(onClick = { menu = true }) {
                    KolaIcon("⋮", 18, Brand.muted, Modifier.padding(2.dp))
                }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    // propId is 0 both before info loads and when the chat has no listing; in both
                    // cases "View listing" is left out of the menu.
                    val propId = info?.propId ?: 0
                    if (propId > 0) DropdownMenuItem(
                        text = { Text("View listing") },
                        onClick = { menu = false; openListing(propId) },
                    )
                    DropdownMenuItem(text = { Text("Report") }, onClick = { menu = false; showReport = true })
                    DropdownMenuItem(
                        text = { Text("Block") },
                        onClick = { menu = false; showBlock = true },
                    )
                }
            }
        }

        // Listing context bar
        if ((info?.propId ?: 0) > 0) Surface(Modifier.fillMaxWidth(), color = Color.White, shadowElevation = 1.dp) {
            // The !! holds because the enclosing condition needs propId > 0, which the null
            // fallback cannot produce.
            listingHeader(openListing, info!!)
        }

        // Messages
        Box(Modifier.weight(1f)) {
            // Retry repeats the first load without the quiet flag.
            Loadable(loading, error, onRetry = { loadChat(scope, repo, id, infoState, errorState, loadingState) }) {
                LazyColumn(
                    state = listState,
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Keying items by message id keeps each row's identity across polls. Compose
                    // requires these keys to be unique, and a duplicate id throws. MessageListItem
                    // returns a function that is called with the item scope and the index.
                    items(msgs.size, key = { msgs[it].id }) { MessageListItem(msgs, ctx)(this, it) }
                }
            }
        }

        // Messages written to noticeState by the helpers and by block and report appear here in
        // the danger colour, including a successful report reply.
        if (notice.isNotEmpty()) Text(notice, color = Brand.danger, fontSize = 12.sp,
            modifier = Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 16.dp, vertical = 4.dp))

        // Quick replies (hidden while typing)
        if (draft.isEmpty()) LazyRow(
            Modifier.fillMaxWidth().background(Color.White).padding(top = 6.dp),
            contentPadding = PaddingValues(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // QuickReplyItem returns a function that is called with the row's item scope and the
            // chip index.
            items(QUICK.size) { QuickReplyItem(QUICK, draftState)(this, it) }
        }

        // Input: attach icon | field | send
        Row(
            Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box {
                // The attach menu cannot open while a message or file is being sent.
                IconButton(onClick = { attachMenu = true }, enabled = !sending) {
                    KolaIcon("📎", 18, Brand.muted)
                }
                // The launch string is the MIME filter the system picker applies: images only for
                // "Image", any type for "Document".
                DropdownMenu(expanded = attachMenu, onDismissRequest = { attachMenu = false }) {
                    DropdownMenuItem(text = { Text("Image") }, onClick = {
                        attachMenu = false; pickImage.launch("image/*")
                    })
                    DropdownMenuItem(text = { Text("Document") }, onClick = {
                        attachMenu = false; pickDoc.launch("*/*")
                    })
                }
            }
            Surface(Modifier.weight(1f), shape = RoundedCornerShape(24.dp), color = Brand.bg) {
                // DraftField returns a composable that is invoked at once; it edits the same
                // draftState that hides the quick replies.
                DraftField(draftState)()
            }
            // The draft is cleared once the message is sent, and kept when sending fails.
            Surface(
                onClick = {
                    sendDraft(scope, draftState, sendingState, repo, id, noticeState,
                        infoState, errorState, loadingState)
                },
                modifier = Modifier.padding(start = 8.dp).size(48.dp),
                shape = CircleShape,
                color = Brand.primary,
            ) {
                Box(contentAlignment = Alignment.Center) {
                    KolaIcon("➤", 18, Color.White, bold = true)
                }
            }
        }
    }

    // The dialog is closed before the block request starts, so it cannot be confirmed twice while
    // the request is in flight.
    if (showBlock) AlertDialog(
        onDismissRequest = { showBlock = false },
        title = { blockTitle() },
        text = { blockText() },
        dismissButton = { TextButton({ showBlock = false }) { cancelText() } },
        confirmButton = {
            TextButton({
                showBlock = false
                // otherId is read at tap time and falls back to 0 when info has not loaded.
                val otherId = info?.otherId ?: 0
                // The coroutine runs in the screen's scope, so it keeps going after the dialog
                // leaves composition and reports through noticeState.
                scope.launch { blockUserAndNotify(repo, otherId, noticeState) }
            }) { confirmText() }
        },
    )
    // The report dialog has no confirm button: tapping a reason closes the dialog and sends that
    // reason straight away.
    if (showReport) AlertDialog(
        onDismissRequest = { showReport = false },
        title = { reportTitle() },
        text = {
            Column {
                listOf("Suspected scam or fraud", "Harassment or abuse",
                       "Asking for payment outside the platform",
                       "Fake property or identity").forEach { reason ->
                    Text(
                        reason, fontSize = 14.sp,
                        modifier = Modifier.fillMaxWidth().clickable {
                            showReport = false
                            val otherId = info?.otherId ?: 0
                            // The reason text is sent exactly as displayed, and whatever string
                            // comes back replaces the notice.
                            scope.launch { reportChat(repo, otherId, reason) { notice = it } }
                        }.padding(vertical = 12.dp),
                    )
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton({ showReport = false }) { reportCancel() } },
    )
}

/** The property this chat is about: cover, title and price; a tap opens the listing. */
@Composable
private fun listingHeader(openListing: (Int) -> Unit, info: Repo.ChatInfo) {
    // The whole row is clickable and opens the listing by propId, the same action as "View
    // listing" in the menu.
    Row(
        Modifier.fillMaxWidth().clickable { openListing(info.propId) }.padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When there is no cover URL the image and its end padding are left out, and the title
        // starts at the row's edge.
        if (info.propCover.isNotEmpty())
            AsyncImage(info.propCover, null, Modifier.padding(end = 10.dp).size(44.dp).clip(RoundedCornerShape(10.dp)))
        Column(Modifier.weight(1f)) {
            Text(info.propTitle, fontWeight = FontWeight.Bold, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The price is shown as the server's preformatted string and is hidden when it is
            // empty.
            if (info.propPrice.isNotEmpty()) Text(info.propPrice, color = Brand.primary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        Text("View", color = Brand.primary, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
    }
}

/**
 * These fixed-text composables supply the titles, body and button labels of the block and report
 * dialogs.
 */
@Composable
private fun blockTitle() = Text("Block this user?")

@Composable
private fun blockText() = Text("They will no longer be able to send you messages.")

@Composable
private fun cancelText() = Text("Cancel")

/**
 * The confirm label uses the danger colour to mark blocking as the destructive choice.
 */
@Composable
private fun confirmText() = Text("Block", color = Brand.danger)

@Composable
private fun reportTitle() = Text("Why are you reporting this user?")

@Composable
private fun reportCancel() = Text("Cancel")

/** Reports the other user; the server's answer, or the failure, goes to [onResult]. */
private suspend fun reportChat(repo: Repo, otherId: Int, reason: String, onResult: (String) -> Unit) {
    // online returns a Kotlin Result, and onSuccess and onFailure each return it again so they
    // chain. A success passes the server's string to onResult, while a failure passes the text
    // from friendly instead, so onResult is called in both cases.
    online { repo.reportUser(otherId, reason) }
        .onSuccess(onResult)
        .onFailure { onResult(friendly(it)) }
}
