/*
 * Bundles one draft with the shared list, tab, count, server and message state into a no-argument
 * callable, so a UI can hold a plain () -> Unit. Invoking it forwards everything to
 * duplicateDraft, passing the draft last.
 */
package com.gallania.app

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

internal class DuplicateDraftAction(
    private val draft: Draft,
    private val ctx: Context,
    private val drafts: MutableState<List<Draft>>,
    private val scope: CoroutineScope,
    private val repo: Repo,
    private val tab: MutableState<String>,
    private val counts: MutableState<JSONObject>,
    private val server: MutableState<List<JSONObject>>,
    private val serverNote: MutableState<String>,
    private val message: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        duplicateDraft(ctx, drafts, scope, repo, tab, counts, server, serverNote, message, draft)
    }
}
