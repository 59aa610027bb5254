package com.gallania.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Sends the typed message; on failure the text is restored so it can be retried.
internal suspend fun sendChatMessage(
    repo: Repo,
    id: Int,
    t: String,
    text: MutableState<String>,
    notice: MutableState<String>,
    scope: CoroutineScope,
    info: MutableState<Repo.ChatInfo?>,
    error: MutableState<String>,
    loading: MutableState<Boolean>,
    sending: MutableState<Boolean>,
) {
    online { repo.send(id, t) }.onSuccess {
        text.value = ""
        notice.value = ""
        loadChat(scope, repo, id, info, error, loading, true)
    }.onFailure {
        notice.value = friendly(it)
        // Put the unsent text back so the user can retry without retyping it.
        text.value = t
    }
    // Reset after both success and failure so sending can start again.
    sending.value = false
}
