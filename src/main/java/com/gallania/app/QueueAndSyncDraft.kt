/*
 * Queues one draft and then starts a sync. It marks the draft "queued", clears its note and stores
 * it with Drafts.save. It then calls listScreenSyncNow with the list screen's shared state
 * holders.
 */
package com.gallania.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class QueueAndSyncDraft(
    private val draft: Draft,
    private val context: Context,
    private val scope: CoroutineScope,
    private val syncing: MutableState<Boolean>,
    private val session: Session,
    private val message: MutableState<String>,
    private val drafts: MutableState<List<Draft>>,
    private val repo: Repo,
    private val tab: MutableState<String>,
    private val counts: MutableState<JSONObject>,
    private val server: MutableState<List<JSONObject>>,
    private val serverNote: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        draft.state = "queued"
        draft.note = ""
        // The draft is saved before the sync call starts, so its queued state and cleared note are
        // already stored by then.
        Drafts.save(context, draft)

        listScreenSyncNow(scope, context, syncing, session, message, drafts, repo, tab, counts, server, serverNote)
    }
}
