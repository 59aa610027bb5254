package com.gallania.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/*
 * State helpers for the security screen and the loading of its sessions.
 */
private fun readSessions(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value

private fun readLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readError(state: MutableState<String>): String = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun loadSessions(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    repo: Repo,
    list: MutableState<List<JSONObject>>
) {
    scope.launch {
        setLoading(loading, true)
        // Clears the previous error before the request, so an old message is not shown next to
        // fresh results.
        setError(error, "")
        val result = online { repo.sessions() }
        result.onSuccess { setSessions(list, it) }
        // On failure the list keeps its previous contents; only the error text changes.
        result.exceptionOrNull()?.let { setError(error, friendly(it)) }
        // Reached after both success and failure, so the loading flag is cleared either way.
        setLoading(loading, false)
    }
}

private fun launchSessionsLoad(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    repo: Repo,
    list: MutableState<List<JSONObject>>
) = loadSessions(scope, loading, error, repo, list)
