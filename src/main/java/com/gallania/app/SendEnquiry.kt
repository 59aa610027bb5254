package com.gallania.app

// Sends the enquiry; on success closes the dialog and opens the returned chat, on failure shows a note.
internal suspend fun sendEnquiry(
    repo: Repo,
    d: androidx.compose.runtime.MutableState<Detail?>,
    text: androidx.compose.runtime.MutableState<String>,
    openChat: (Int) -> Unit,
    enquiry: androidx.compose.runtime.MutableState<Boolean>,
    note: androidx.compose.runtime.MutableState<String>,
    sending: androidx.compose.runtime.MutableState<Boolean>,
) = online {
    val id = d.value?.base?.id ?: 0
    repo.enquire(id, text.value.trim())
}.onSuccess { cid ->
    enquiry.value = false
    // The dialog closes on any success, but only a positive chat id opens a chat. Sending is reset
    // after either outcome.
    if (cid > 0) openChat(cid)
}.onFailure { note.value = it.friendly() }
.also { sending.value = false }
