/*
 * Screen actions for one chat: loading it, and sending text, images or files, with every result
 * written into Compose state holders that the caller owns. Sending an attachment copies the picked
 * content off the main thread, uploads it with the trimmed draft, then clears the draft and
 * reloads the chat quietly. Text sends pass through a guard that rejects empty drafts and
 * overlapping sends before handing off to sendChatMessage. The sending flag is shared by both
 * paths, and the one-line helpers only read or write a state's value.
 */
package com.gallania.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun infoValue(state: MutableState<Repo.ChatInfo?>): Repo.ChatInfo? = state.value

private fun flagValue(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun errorText(state: MutableState<String>): String = state.value

private fun draftText(state: MutableState<String>): String = state.value

private fun setDraft(state: MutableState<String>, value: String) { state.value = value }

private fun sendingFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setSending(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun noticeText(state: MutableState<String>): String = state.value

private fun setNotice(state: MutableState<String>, value: String) { state.value = value }

private fun loadingFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun replyFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setReply(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun pollFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setPoll(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun saveFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setSave(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun setInfo(state: MutableState<Repo.ChatInfo?>, value: Repo.ChatInfo?) { state.value = value }

private fun setError(state: MutableState<String>, value: String) { state.value = value }

// A quiet load keeps the current error text when the request fails.
internal fun loadChat(
    scope: CoroutineScope,
    repo: Repo,
    id: Int,
    info: MutableState<Repo.ChatInfo?>,
    error: MutableState<String>,
    loading: MutableState<Boolean>,
    quiet: Boolean = false
) {
    scope.launch {
        // The request runs inside online, and its outcome is handled through the returned result's
        // onSuccess and onFailure branches.
        online { repo.chat(id) }
            .onSuccess {
                setInfo(info, it)
                setError(error, "")
            }
            .onFailure { if (!quiet) setError(error, it.friendly()) }
        // The loading flag is cleared after success and after failure alike, so a quiet failure
        // still ends the spinner.
        setFlag(loading, false)
    }
}

private fun sendFile(
    scope: CoroutineScope,
    context: Context,
    sending: MutableState<Boolean>,
    notice: MutableState<String>,
    repo: Repo,
    id: Int,
    text: MutableState<String>,
    info: MutableState<Repo.ChatInfo?>,
    error: MutableState<String>,
    loading: MutableState<Boolean>,
    uri: Uri,
    imageOnly: Boolean
) {
    scope.launch {
        setSending(sending, true)
        setNotice(notice, "")
        // When the resolver reports no type, the fallback is image/jpeg for images and
        // application/octet-stream for other files.
        val mime = context.contentResolver.getType(uri) ?: if (imageOnly) "image/jpeg" else "application/octet-stream"
        val file = withContext(Dispatchers.IO) { copyAttachment(imageOnly, context, uri) }
        // A null copy ends the send early, and the sending flag is reset first so the composer is
        // not left locked.
        if (file == null) {
            setNotice(notice, "That file could not be read, or is larger than 12 MB.")
            setSending(sending, false)
            return@launch
        }
        // Images are always declared as image/jpeg, so the resolved mime only affects plain files;
        // the trimmed draft travels with the upload.
        online { repo.sendFile(id, file, if (imageOnly) "image/jpeg" else mime, draftText(text).trim()) }
            .onSuccess {
                setDraft(text, "")
                // The reload is quiet so that, after a successful send, a failed refresh cannot
                // replace the current error text.
                loadChat(scope, repo, id, info, error, loading, quiet = true)
            }
            .onFailure { setNotice(notice, it.friendly()) }
        // The temporary copy is removed after either outcome, and runCatching keeps a failed
        // delete from skipping the reset below.
        runCatching { file.delete() }
        setSending(sending, false)
    }
}

private fun sendTextMessage(
    scope: CoroutineScope,
    draft: MutableState<String>,
    sending: MutableState<Boolean>,
    repo: Repo,
    id: Int,
    notice: MutableState<String>,
    info: MutableState<Repo.ChatInfo?>,
    error: MutableState<String>,
    loading: MutableState<Boolean>
) {
    // Trimming means a draft of "  " becomes empty and nothing is sent.
    val body = draftText(draft).trim()
    if (body.isNotEmpty() && !sendingFlag(sending)) {
        // The flag is set before launching, not inside the coroutine, so a second tap arriving
        // before the coroutine starts is already rejected by the check above.
        setSending(sending, true)
        scope.launch { sendChatMessage(repo, id, body, draft, notice, scope, info, error, loading, sending) }
    }
}

internal fun sendPickedImage(
    scope: CoroutineScope,
    context: Context,
    sending: MutableState<Boolean>,
    notice: MutableState<String>,
    repo: Repo,
    id: Int,
    text: MutableState<String>,
    info: MutableState<Repo.ChatInfo?>,
    error: MutableState<String>,
    loading: MutableState<Boolean>,
    uri: Uri?
) {
    // A null uri, such as a cancelled picker, does nothing; otherwise the content is sent as an
    // image.
    uri?.let { sendFile(scope, context, sending, notice, repo, id, text, info, error, loading, it, imageOnly = true) }
}

internal fun sendPickedFile(
    scope: CoroutineScope,
    context: Context,
    sending: MutableState<Boolean>,
    notice: MutableState<String>,
    repo: Repo,
    id: Int,
    text: MutableState<String>,
    info: MutableState<Repo.ChatInfo?>,
    error: MutableState<String>,
    loading: MutableState<Boolean>,
    uri: Uri?
) {
    // Same as the image path, but the resolved or generic mime type is kept.
    uri?.let { sendFile(scope, context, sending, notice, repo, id, text, info, error, loading, it, imageOnly = false) }
}

internal fun sendDraft(
    scope: CoroutineScope,
    draft: MutableState<String>,
    sending: MutableState<Boolean>,
    repo: Repo,
    id: Int,
    notice: MutableState<String>,
    info: MutableState<Repo.ChatInfo?>,
    error: MutableState<String>,
    loading: MutableState<Boolean>
) {
    sendTextMessage(scope, draft, sending, repo, id, notice, info, error, loading)
}

/**
 * These setters follow the same pattern as the helpers above and only assign the given value to
 * the state.
 */
private fun setConvos(state: MutableState<List<Convo>>, value: List<Convo>) { state.value = value }

private fun setQuery(state: MutableState<String>, value: String) { state.value = value }

private fun setDraftQuery(state: MutableState<String>, value: String) { state.value = value }

private fun setName(state: MutableState<String>, value: String) { state.value = value }

private fun setTitle(state: MutableState<String>, value: String) { state.value = value }

private fun setBody(state: MutableState<String>, value: String) { state.value = value }
