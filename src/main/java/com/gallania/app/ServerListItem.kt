/*
 * Renders one lazy-list entry as a server listing card. The item at the given index is taken as a
 * JSONObject and paired with the current tab name. An edit handler and a status-change handler are
 * remembered for it, and both go to ServerCard with openWeb passed through unchanged. The handlers
 * share this object's state holders, so their writes reach the rest of the screen.
 */
package com.gallania.app

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class ServerListItem(
    private val items: List<Any?>,
    private val openWeb: (String, String) -> Unit,
    private val scope: CoroutineScope,
    private val repo: Repo,
    private val context: Context,
    private val tab: MutableState<String>,
    private val message: MutableState<String>,
    private val counts: MutableState<JSONObject>,
    private val server: MutableState<List<JSONObject>>,
    private val serverNote: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The element must be a JSONObject: any other type makes the cast throw, and an
        // out-of-range index throws too.
        val listing = items[index] as JSONObject
        // Reading tab.value during composition makes this item recompose whenever the tab changes.
        val tabName = tab.value
        // A different openWeb or server entry rebuilds the handler.
        val onEdit = remember(openWeb, listing) { listingEditAction(listing, openWeb) }
        // message, tab, counts, server and serverNote are not keys, so a remembered callback keeps
        // the holders it was built with.
        val onStatusChange = remember(scope, repo, context, listing) { StatusChangeCallback(listing, scope, repo, message, tab, context, counts, server, serverNote) }
        // onStatusChange is passed as a two-argument callback, while onEdit takes none.
        ServerCard(
            listing,
            tabName,
            onEdit,
            openWeb,
            onStatusChange,
        )
    }
}
