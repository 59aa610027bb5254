/*
 * Renders one lazy-list entry as a local draft card. It takes the item at the given index as a
 * Draft and builds seven remembered handler objects from the screen state holders it was
 * constructed with. It then passes them, with the draft, to LocalDraftCard. The handlers get the
 * same MutableState references this object holds, so whatever they write is seen wherever else
 * those holders are read.
 */
package com.gallania.app

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class DraftListItem(
    private val items: List<Any?>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val repo: Repo,
    private val session: Session,
    private val editing: MutableState<Draft?>,
    private val drafts: MutableState<List<Draft>>,
    private val tab: MutableState<String>,
    private val counts: MutableState<JSONObject>,
    private val server: MutableState<List<JSONObject>>,
    private val serverNote: MutableState<String>,
    private val message: MutableState<String>,
    private val previewing: MutableState<Draft?>,
    private val renaming: MutableState<Draft?>,
    private val deleting: MutableState<Draft?>,
    private val syncing: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The element at index must be a Draft: any other type makes the cast throw, and an index
        // outside items throws as well.
        val draft = items[index] as Draft
        // Each handler is rebuilt only when a compared input changes, so recomposition hands the
        // card the same lambda instance.
        val onEdit = remember(draft) { EditDraftAction(draft, editing) }
        val onOpen = remember(draft) { OpenDraftAction(draft, editing) }
        // Only context, scope, repo and draft are keys, so the state holders passed in are not
        // compared and the remembered handler keeps the holders it was first built with.
        val onDuplicate = remember(context, scope, repo, draft) { DuplicateDraftAction(draft, context, drafts, scope, repo, tab, counts, server, serverNote, message) }
        val onPreview = remember(draft) { PreviewDraftAction(draft, previewing) }
        val onRename = remember(draft) { RenameDraftAction(draft, renaming) }
        val onDelete = remember(draft) { SetDeletingDraft(draft, deleting) }
        // Session is a key here as well, since the sync handler needs it and the duplicate handler
        // does not.
        val onSync = remember(draft, context, scope, session, repo) {
            QueueAndSyncDraft(
                draft,
                context,
                scope,
                syncing,
                session,
                message,
                drafts,
                repo,
                tab,
                counts,
                server,
                serverNote,
            )
        }
        LocalDraftCard(
            draft,
            onEdit,
            onOpen,
            onDuplicate,
            onPreview,
            onRename,
            onDelete,
            onSync,
        )
    }
}
