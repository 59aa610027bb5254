/*
 * Keeps the security screen's Compose state in MutableState holders and loads its session list in
 * a coroutine. securityScreenLoad hands its arguments to loadSessions, which raises the loading
 * flag, clears the error, fetches sessions through online, then stores the list or an error
 * message before lowering the flag.
 */
package com.gallania.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/*
 * State helpers for the security screen and the loading of its sessions.
 */
private fun readSessions(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value

internal fun isLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun errorMessage(state: MutableState<String>): String = state.value

internal fun isConfirmSignOutShown(state: MutableState<Boolean>): Boolean = state.value

internal fun setConfirmSignOutShown(state: MutableState<Boolean>, value: Boolean) {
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
        // Clearing first stops an earlier failure's message from showing beside freshly loaded
        // sessions.
        error.value = ""
        val result = online { repo.sessions() }
        result.onSuccess { setSessions(list, it) }
        result.exceptionOrNull()?.let { error.value = friendly(it) }
        // Reached after either outcome, so the flag drops on success and on failure alike.
        setLoading(loading, false)
    }
}

internal fun securityScreenLoad(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    repo: Repo,
    list: MutableState<List<JSONObject>>
) = loadSessions(scope, loading, error, repo, list)
