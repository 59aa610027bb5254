/*
 * Renders a chat screen where the user asks an assistant about property and the app, and taps its
 * replies to navigate. `send` snapshots earlier messages as role/text pairs, appends the question,
 * sets `thinking`, and calls `repo.guide` inside `online`. It then appends either a reply carrying
 * action links and suggestions, or an error text. `go` routes action links. The shared `msgs` list
 * and `thinking` flag drive the bubbles, the spinner row, auto-scrolling and whether sending is
 * allowed.
 */
package com.gallania.app

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
fun AiScreen(repo: Repo, onBack: () -> Unit, openWeb: (String, String) -> Unit, openListing: (Int) -> Unit) {
    StatusBar(false)
    val scope = rememberCoroutineScope()
    // Seeds the chat with a greeting and three suggestion chips. It is kept in `remember`, so the
    // conversation survives recomposition.
    val msgs = remember {
        mutableStateListOf(AiMsg(false, "Hello! I am your Gallania assistant. Ask me about finding, renting, buying or listing a property, or about using the app.", suggest = listOf("How do I list a property?", "How do I get verified?", "Is it safe to pay a deposit?")))
    }
    var input by remember { mutableStateOf("") }
    var thinking by remember { mutableStateOf(false) }
    val listState = androidx.compose.foundation.lazy.rememberLazyListState()

    // Keyed on both the message count and `thinking`, so the list rescrolls when a message arrives
    // and when the spinner appears or disappears. Index `msgs.size` is one past the last message,
    // which is the spinner row while `thinking` is true.
    LaunchedEffect(msgs.size, thinking) { if (msgs.isNotEmpty()) listState.animateScrollToItem(msgs.size) }

    // Only in-app paths are handled; property paths with a numeric id open the listing directly.
    fun go(label: String, url: String) {
        // For "/property/42?x=1" the group captures "42". `[^/?#]` stops the id before any further
        // path, query or fragment.
        val m = Regex("^/property/([^/?#]+)").find(url)
        // Links that do not start with "/" are ignored entirely; neither callback runs.
        if (url.startsWith("/")) {
            // A numeric id opens the listing and returns early, skipping `openWeb`. For
            // "/property/abc", `toIntOrNull` gives null, so the link falls through to `openWeb`.
            if (m != null) m.groupValues[1].toIntOrNull()?.let { openListing(it); return }
            openWeb(label, url)
        }
    }

    fun send(s: String) {
        // Blank input is dropped, and so is any send while a reply is pending. This also covers
        // suggestion chips, which call `send` directly.
        val text = s.trim(); if (text.isEmpty() || thinking) return
        // History is taken before the new question is added, so the question is sent as `text` and
        // not repeated in `history`. Entries with empty text are skipped, and `mine` maps to
        // "user".
        val history = msgs.filter { it.text.isNotEmpty() }.map { (if (it.mine) "user" else "assistant") to it.text }
        msgs.add(AiMsg(true, text))
        input = ""; thinking = true
        scope.launch {
            online { repo.guide(text, history) }.onSuccess { r ->
                val answer = str(r, "text")
                // If the reply has no "text", its "message" field is shown, or a fixed apology if
                // that is empty too. Otherwise each action becomes a label/url pair, and at most
                // three suggestions are kept.
                if (answer.isEmpty()) msgs.add(AiMsg(false, str(r, "message").ifEmpty { "I could not answer that. Please try again, or contact support." }))
                else msgs.add(AiMsg(false, answer, objects(r.optJSONArray("actions")).map { str(it, "label") to str(it, "url") }, strings(r.optJSONArray("suggest")).take(3)))
            }.onFailure { msgs.add(AiMsg(false, friendly(it))) }
            // Runs after success or failure alike. It re-enables sending and removes the spinner
            // item.
            thinking = false
        }
    }

    // `imePadding` lifts the input bar above the keyboard.
    Column(Modifier.fillMaxSize().background(Brand.bg).imePadding()) {
        TopBar("Gallania AI", onBack)

        // `weight(1f)` gives the list all the height left between the top bar and the input bar.
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), listState, contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            items(msgs) { m ->
                if (m.mine) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        Box(Modifier.fillMaxWidth(0.82f).clip(RoundedCornerShape(16.dp, 16.dp, 4.dp, 16.dp)).background(Brand.brand700).padding(12.dp)) {
                            Text(m.text, fontSize = 14.sp, color = Color.White)
                        }
                    }
                } else {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start) {
                        Column(Modifier.fillMaxWidth(0.86f)) {
                            Box(Modifier.clip(RoundedCornerShape(16.dp, 16.dp, 16.dp, 4.dp)).background(Color.White).padding(12.dp)) {
                                LinkText(m.text, color = Brand.ink, dark = false, linkColor = Brand.brand700)
                            }
                            // Action chips scroll sideways in their own row, so many links do not
                            // widen the bubble. Each tap goes through `go` with the chip's label
                            // and url.
                            if (m.actions.isNotEmpty()) Row(Modifier.padding(top = 6.dp).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                m.actions.forEach { a -> AssistantChip(a.first) { go(a.first, a.second) } }
                            }
                            if (m.suggest.isNotEmpty()) Row(Modifier.padding(top = 6.dp).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                m.suggest.forEach { s -> AssistantChip(s) { send(s) } }
                            }
                        }
                    }
                }
            }
            // The spinner is added as the last list item only while a request is in flight.
            if (thinking) item {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start) {
                    Box(Modifier.clip(RoundedCornerShape(16.dp, 16.dp, 16.dp, 4.dp)).background(Color.White).padding(14.dp)) {
                        CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(16.dp))
                    }
                }
            }
        }

        Surface(color = Color.White, shadowElevation = 8.dp) {
            Row(Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) {
                    LsField(input, { input = it }, "Ask about property or the app",
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send))
                }
                // The enabled check mirrors `send`'s own guard. The icon tint uses the same
                // condition to show the button as muted.
                IconButton(onClick = { send(input) }, enabled = input.isNotBlank() && !thinking) {
                    Icon(Icons.Outlined.Send, null, tint = if (input.isNotBlank() && !thinking) Brand.brand700 else Brand.muted)
                }
            }
        }
    }
}
