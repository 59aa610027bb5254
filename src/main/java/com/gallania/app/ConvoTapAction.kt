package com.gallania.app

// Opens the linked listing when the conversation has a property, otherwise the chat itself
private fun ConvoTapAction(
    c: Convo,
    openListing: (Int) -> Unit,
    openChat: (Int) -> Unit,
): () -> Unit = {
    if (c.propertyId > 0) openListing(c.propertyId) else openChat(c.id)
}
