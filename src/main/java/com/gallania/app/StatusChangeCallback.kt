package com.gallania.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Binds one listing row to a (status, done) callback; the id is read from listing on each call and
 * is 0 when missing or non-numeric.
 */
class StatusChangeCallback(
    private val listing: JSONObject,
    private val scope: CoroutineScope,
    private val repo: Repo,
    private val message: MutableState<String>,
    private val tab: MutableState<String>,
    private val ctx: Context,
    private val counts: MutableState<JSONObject>,
    private val server: MutableState<List<JSONObject>>,
    private val serverNote: MutableState<String>,
) : (String, String) -> Unit {
    override fun invoke(status: String, done: String) =
        listScreenStatusChange(
            scope, repo, message, tab, ctx, counts, server, serverNote,
            listing.optInt("id"), status, done
        )
}
