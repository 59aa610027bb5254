/*
 * Builds a callback that opens the given conversation's chat by id.
 */
package com.gallania.app

private fun OpenChatAction(
    openChat: (Int) -> Unit,
    c: Convo,
): () -> Unit = { openChat(c.id) }
