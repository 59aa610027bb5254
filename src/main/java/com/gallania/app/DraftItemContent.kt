/*
 * Renders one local draft row in a lazy list by looking up the draft at the given index and
 * handing it to LocalDraftCard with one callback object per card action. Each callback is built
 * from the MutableState holders passed in, so edits, previews, renames, deletes, duplicates and
 * sends all write back into the same screen state. Callbacks are remembered against the draft and
 * some of the context, scope, repository or session they use, so recomposition reuses them until
 * one of those keys changes.
 */
package com.gallania.app

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class DraftItemContent(
    private val items: List<*>,
    private val ctx: Context,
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
    private val syncing: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(lazyScope: LazyItemScope, index: Int) {
        // The cast throws if the entry at this index is not a Draft.
        val dr = items[index] as Draft
        LocalDraftCard(
                d = dr,
                onEdit = remember(dr) { EditDraftAction(dr, editing) },
                onOpen = remember(dr) { OpenDraftAction(dr, editing) },
                onDuplicate = remember(ctx, scope, repo, dr) {
                    DuplicateDraftAction(dr, ctx, drafts, scope, repo, tab, counts, server, serverNote, message)
                },
                onPreview = remember(dr) { PreviewDraftAction(dr, previewing) },
                onRename = remember(dr) { RenameDraftAction(dr, renaming) },
                onDelete = remember(dr) { SetDeletingDraft(dr, deleting) },
                onSend = remember(dr, ctx, scope, session, repo) {
                    QueueAndSyncDraft(dr, ctx, scope, syncing, session, message, drafts, repo, tab, counts, server, serverNote)
                }
        )
    }
}
