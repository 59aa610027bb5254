/*
 * Shows the enquiry Send button. A click sets sending, clears note and launches sendEnquiry in
 * scope, which clears sending when it finishes. The caller owns all the shared state holders.
 */
package com.gallania.app

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun DetailSendButton(
    sending: androidx.compose.runtime.MutableState<Boolean>,
    note: androidx.compose.runtime.MutableState<String>,
    scope: CoroutineScope,
    repo: Repo,
    d: androidx.compose.runtime.MutableState<Detail?>,
    text: androidx.compose.runtime.MutableState<String>,
    enquiry: androidx.compose.runtime.MutableState<Boolean>,
    openChat: (Int) -> Unit,
) {
    // Disabled while a send is running or the text is blank. It re-enables only after
    // sendEnquiry resets sending.
    val enabled = !sending.value && text.value.isNotBlank()
    // The keys are the state holders, not their values, so typing does not rebuild this lambda.
    val send = remember(sending, note, scope, repo, d, text, enquiry, openChat) {
        {
            // Set before launching so the button disables at once, which blocks a second send.
            sending.value = true
            note.value = ""
            scope.launch { sendEnquiry(repo, d, text, openChat, enquiry, note, sending) }
            Unit
        }
    }
    TextButton(onClick = send, enabled = enabled) { DetailSendLabel(sending) }
}
