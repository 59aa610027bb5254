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

class ServerListItem(
    private val items: List<Any?>,
    private val openWeb: (Any?, Any?) -> Unit,
    private val scope: CoroutineScope,
    private val repo: Repo,
    private val context: Context,
    private val tab: MutableState<String>,
    private val message: MutableState<String>,
    private val counts: MutableState<JSONObject?>,
    private val server: MutableState<List<JSONObject>>,
    private val serverNote: MutableState<String>,
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(itemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty: Int
        if ((changed and 6) == 0) {
            dirty = changed or (if (composer.changed(itemScope)) 4 else 2)
        } else {
            dirty = changed
        }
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
            // Every entry in items must be a JSONObject, or this cast throws ClassCastException.
            val server0 = items[index] as JSONObject
            composer.startReplaceGroup(304670203)
            // Reading tab.value during composition makes this item recompose when the tab changes.
            // The card receives a plain string.
            val tabName = tab.value

            composer.startReplaceGroup(1118207251)
            // openWeb is compared with changed, which uses equality, while server0 is compared by
            // instance. A difference in either rebuilds the handler.
            val openChanged = composer.changed(openWeb) or composer.changedInstance(server0)
            var onOpen = composer.rememberedValue()
            if (openChanged || onOpen === Composer.Empty) {
                onOpen = OpenServerWeb(openWeb, server0)
                composer.updateRememberedValue(onOpen)
            }
            composer.endReplaceGroup()

            composer.startReplaceGroup(1118210044)
            // Only scope, repo, context and the server entry trigger a new handler. The captured
            // state holders are not compared.
            val syncChanged = composer.changedInstance(scope) or composer.changedInstance(repo) or
                composer.changedInstance(context) or composer.changedInstance(server0)
            var onSync = composer.rememberedValue()
            if (syncChanged || onSync === Composer.Empty) {
                onSync = ServerSyncAction(server0, scope, repo, message, tab, context, counts, server, serverNote)
                composer.updateRememberedValue(onSync)
            }
            composer.endReplaceGroup()

            // onSync is passed as a two-argument callback, while onOpen takes none.
            ServerCard(
                server0,
                tabName,
                onOpen as Function0<Unit>,
                openWeb,
                onSync as Function2<Any?, Any?, Unit>,
                composer,
                0,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
