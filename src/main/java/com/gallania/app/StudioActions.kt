package com.gallania.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// The list screen's loads and draft actions, over the screen's state holders (both ListScreens use them).

/** Loads the current tab from the server and caches it; falls back to the cache when offline. */
fun loadServer(scope: CoroutineScope, repo: Repo, tabState: MutableState<String>, ctx: Context, countsState: MutableState<JSONObject>, serverState: MutableState<List<JSONObject>>, serverNoteState: MutableState<String>): Job {
    // The tab as it stands when the load starts; an answer that comes after a tab change is dropped.
    val tab = tabState.value
    var counts by countsState
    var server by serverState
    var serverNote by serverNoteState
    return scope.launch {
        // The request is made with the tab key as it stands, except that "drafts" is sent as
        // "draft".
        val result = online { repo.studio(if (tab == "drafts") "draft" else tab) }
        if (tabState.value != tab) return@launch
        result.onSuccess { body ->
            counts = body.optJSONObject("counts") ?: counts
            server = body.optJSONArray("items").objs()
            writeCache(ctx, "counts", counts.toString())
            // The cache is keyed per tab, so offline fallback never shows another tab's items.
            // A missing "items" array is stored as an empty one.
            writeCache(ctx, "items:$tab", (body.optJSONArray("items") ?: JSONArray()).toString())
            serverNote = ""
        }
        result.onFailure {
            // Offline, this tab's last cached items are shown; no cache or an unreadable one
            // gives an empty list.
            server = readCache(ctx, "items:$tab")?.let { cached ->
                try { JSONArray(cached).objs() } catch (e: Exception) { emptyList() }
            } ?: emptyList()
            serverNote = "Offline. Showing what was last saved on this phone."
        }
    }
}

/** Sends the waiting drafts now, then rereads the drafts and the tab. */
fun listScreenSyncNow(scope: CoroutineScope, ctx: Context, syncingState: MutableState<Boolean>, session: Session, messageState: MutableState<String>, draftsState: MutableState<List<Draft>>, repo: Repo, tabState: MutableState<String>, countsState: MutableState<JSONObject>, serverState: MutableState<List<JSONObject>>, serverNoteState: MutableState<String>) {
    var syncing by syncingState
    var message by messageState
    var drafts by draftsState
    scope.launch {
        syncing = true
        // A failed sync still falls through, so the local list is reread and the server list
        // reloaded after its message is shown.
        val result = online { Drafts.sync(ctx, session) }
        result.exceptionOrNull()?.let { message = friendly(it) }
        // The drafts are reread after the sync so their statuses reflect what it changed.
        drafts = Drafts.all(ctx)
        syncing = false
        loadServer(scope, repo, tabState, ctx, countsState, serverState, serverNoteState)
    }
}

fun refreshAll(ctx: Context, draftsState: MutableState<List<Draft>>, scope: CoroutineScope, repo: Repo, tabState: MutableState<String>, countsState: MutableState<JSONObject>, serverState: MutableState<List<JSONObject>>, serverNoteState: MutableState<String>) {
    var drafts by draftsState
    drafts = Drafts.all(ctx)
    loadServer(scope, repo, tabState, ctx, countsState, serverState, serverNoteState)
}

fun duplicateDraft(ctx: Context, draftsState: MutableState<List<Draft>>, scope: CoroutineScope, repo: Repo, tabState: MutableState<String>, countsState: MutableState<JSONObject>, serverState: MutableState<List<JSONObject>>, serverNoteState: MutableState<String>, messageState: MutableState<String>, original: Draft) {
    var message by messageState
    // The fields go through a JSON string round trip, so editing the copy leaves the
    // original's fields untouched. The copy gets a new id and starts as a fresh "draft".
    val copy = Draft(
        UUID.randomUUID().toString(),
        JSONObject(original.fields.toString()).put("title", original.title + " (copy)"),
        mutableListOf(), "draft", 0, 0, "", 0L,
    )
    for (path in original.photos) {
        try {
            val source = File(path)
            // Each photo file is copied under a new random name in the same folder. The copy
            // owns its own files, and copyTo, which refuses to overwrite by default, does not
            // hit an existing name.
            val target = File(source.parentFile, "${UUID.randomUUID()}.jpg")
            source.copyTo(target)
            copy.photos.add(target.absolutePath)
        } catch (e: Exception) {
            // A photo that can't be copied is left out of the copy.
        }
    }
    Drafts.save(ctx, copy)
    refreshAll(ctx, draftsState, scope, repo, tabState, countsState, serverState, serverNoteState)
    message = "Copy saved as a separate draft."
}

fun listScreenStatusChange(scope: CoroutineScope, repo: Repo, messageState: MutableState<String>, tabState: MutableState<String>, ctx: Context, countsState: MutableState<JSONObject>, serverState: MutableState<List<JSONObject>>, serverNoteState: MutableState<String>, id: Int, status: String, done: String) {
    var message by messageState
    scope.launch {
        val result = online { repo.setListingStatus(id, status) }
        result.onSuccess {
            message = done
            // The tab is reloaded only on success so the list shows the new status.
            loadServer(scope, repo, tabState, ctx, countsState, serverState, serverNoteState)
        }
        result.onFailure { message = friendly(it) }
    }
}

/** The line under a draft's title: its type and city, e.g. "Apartment · Lagos". */
fun draftSubtitle(d: Draft): String =
    listOf(d.fields.optString("type"), d.fields.optString("city")).filter { it.isNotBlank() }.joinToString(" · ").ifEmpty { "No details yet" }

/** Where a draft stands; a rejected one shows the server's message. */
fun statusText(d: Draft): String = when (d.state) {
    "queued" -> "Waiting to send"
    "sending" -> "Sending…"
    "sent" -> "Sent to your account"
    "failed" -> d.note.ifEmpty { "Could not send" }
    else -> "Draft"
}
