/*
 * Renders one server listing row in a lazy list by passing the JSON listing at the given index to
 * ServerCard. The card gets the current tab value, an edit action built from the listing and the
 * web opener, and a status-change callback wired to the repository and the shared tab, message,
 * count and server-list state.
 */
package com.gallania.app

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class ServerItemContent(
    private val items: List<JSONObject>,
    private val openWeb: (String, String) -> Unit,
    private val scope: CoroutineScope,
    private val repo: Repo,
    private val ctx: Context,
    private val tab: MutableState<String>,
    private val message: MutableState<String>,
    private val counts: MutableState<JSONObject>,
    private val server: MutableState<List<JSONObject>>,
    private val serverNote: MutableState<String>
) {
    @Composable
    operator fun invoke(lazyScope: LazyItemScope, index: Int) {
        val listing = items[index]
        ServerCard(
                listing = listing,
                tab = tab.value,
                onEdit = remember(openWeb, listing) { listingEditAction(listing, openWeb) },
                openWeb = openWeb,
                change = remember(scope, repo, ctx, listing) {
                    // Remembered per scope, repository, context and listing, so recomposition
                    // keeps the same callback until one of those changes.
                    StatusChangeCallback(
                        listing = listing,
                        scope = scope,
                        repo = repo,
                        message = message,
                        tab = tab,
                        ctx = ctx,
                        counts = counts,
                        server = server,
                        serverNote = serverNote
                    )
                }
        )
    }
}
