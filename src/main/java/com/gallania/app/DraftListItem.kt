package com.gallania.app

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.internal.Lambda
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
    private val counts: MutableState<JSONObject?>,
    private val server: MutableState<List<JSONObject>>,
    private val serverNote: MutableState<String>,
    private val message: MutableState<String>,
    private val previewing: MutableState<Boolean>,
    private val renaming: MutableState<Draft?>,
    private val deleting: MutableState<Draft?>,
    private val syncing: MutableState<Boolean>,
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(itemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty: Int
        // If the bits masked by 6 are zero, the caller gave no state for itemScope, so it is
        // compared here. The result is 4 if it changed and 2 if not.
        if ((changed and 6) == 0) {
            dirty = changed or (if (composer.changed(itemScope)) 4 else 2)
        } else {
            dirty = changed
        }
        // Index uses the bits masked by 0x30: 32 means changed and 16 means unchanged. For
        // example, an unchanged scope and index give 2 or 16 = 18.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Scope and index are known unchanged: reuse the previous composition of this item.
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            // Every entry in items must be a Draft, or this cast throws ClassCastException.
            val draft = items[index] as Draft
            // Paired with the endReplaceGroup after the card. Each start/end must stay balanced or
            // the composition groups go out of step.
            composer.startReplaceGroup(303928063)

            composer.startReplaceGroup(1118183125)
            // Each handler sits in its own group and is rebuilt only when a compared input
            // changes, so recomposition hands the card the same lambda instance.
            val editChanged = composer.changedInstance(draft)
            var onEdit = composer.rememberedValue()
            if (editChanged || onEdit === Composer.Empty) {
                onEdit = EditDraftAction(draft, editing)
                composer.updateRememberedValue(onEdit)
            }
            composer.endReplaceGroup()

            composer.startReplaceGroup(1118183669)
            val openChanged = composer.changedInstance(draft)
            var onOpen = composer.rememberedValue()
            if (openChanged || onOpen === Composer.Empty) {
                onOpen = OpenDraftAction(draft, editing)
                composer.updateRememberedValue(onOpen)
            }
            composer.endReplaceGroup()

            composer.startReplaceGroup(1118184214)
            // Only context, scope, repo and draft are compared. Replacing one of the MutableState
            // holders alone does not rebuild this handler.
            val saveChanged = composer.changedInstance(context) or composer.changedInstance(scope) or
                composer.changedInstance(repo) or composer.changedInstance(draft)
            var onSave = composer.rememberedValue()
            if (saveChanged || onSave === Composer.Empty) {
                onSave = SaveDraftAction(draft, context, drafts, scope, repo, tab, counts, server, serverNote, message)
                composer.updateRememberedValue(onSave)
            }
            composer.endReplaceGroup()

            composer.startReplaceGroup(1118184792)
            val previewChanged = composer.changedInstance(draft)
            var onPreview = composer.rememberedValue()
            if (previewChanged || onPreview === Composer.Empty) {
                onPreview = TogglePreviewAction(draft, previewing)
                composer.updateRememberedValue(onPreview)
            }
            composer.endReplaceGroup()

            composer.startReplaceGroup(1118185430)
            val renameChanged = composer.changedInstance(draft)
            var onRename = composer.rememberedValue()
            if (renameChanged || onRename === Composer.Empty) {
                onRename = RenameDraftAction(draft, renaming)
                composer.updateRememberedValue(onRename)
            }
            composer.endReplaceGroup()

            composer.startReplaceGroup(1118186006)
            val deleteChanged = composer.changedInstance(draft)
            var onDelete = composer.rememberedValue()
            if (deleteChanged || onDelete === Composer.Empty) {
                onDelete = ConfirmDeleteDraft(draft, deleting)
                composer.updateRememberedValue(onDelete)
            }
            composer.endReplaceGroup()

            composer.startReplaceGroup(1118186693)
            // Rebuilt when draft, context, scope, session or repo change. The state holders and
            // syncing are captured but not compared.
            val syncChanged = composer.changedInstance(draft) or composer.changedInstance(context) or
                composer.changedInstance(scope) or composer.changedInstance(session) or
                composer.changedInstance(repo)
            var onSync = composer.rememberedValue()
            if (syncChanged || onSync === Composer.Empty) {
                onSync = SyncDraftAction(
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
                composer.updateRememberedValue(onSync)
            }
            composer.endReplaceGroup()

            // These casts depend on each group above storing its matching action type in the
            // remembered slot.
            LocalDraftCard(
                draft,
                onEdit as Function0<Unit>,
                onOpen as Function0<Unit>,
                onSave as Function0<Unit>,
                onPreview as Function0<Unit>,
                onRename as Function0<Unit>,
                onDelete as Function0<Unit>,
                onSync as Function0<Unit>,
                composer,
                0,
            )
            composer.endReplaceGroup()
            // Ends the trace only when one was started above, keeping the start/end calls paired.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
