// Part of the backend stand-in for tests and the start: conversations, messages, enquiries, blocks, notifications.
package com.gallania.stubs

import org.json.JSONObject

internal fun Backend.messagesRoutes() {
    api("GET", "/conversations") { c ->
        val me = c.me.id
        obj("conversations" to store.conversations.filter { it.buyerId == me || it.ownerId == me }
            .map { store.convoRow(it, me) }.sortedByDescending { it.s("last_message_at") })
    }

    // The thread; opening it marks the other side's messages read.
    api("GET", "/conversations/{id}") { c ->
        val me = c.me.id
        val cv = store.conversationFor(c.id(), me)
        val msgs = store.messages.filter { it.conversationId == cv.id }
        msgs.filter { it.senderId != me }.forEach { it.read = true }
        val other = store.user(if (cv.buyerId == me) cv.ownerId else cv.buyerId)
        val l = store.listing(cv.listingId)
        obj("conversation" to obj("id" to cv.id,
                "other" to obj("id" to other?.id, "name" to other?.name, "avatar" to other?.avatar, "verified" to (other?.verified == true)),
                "property" to l?.let { obj("id" to it.id, "title" to it.title, "slug" to it.slug, "price" to it.price,
                    "currency" to it.currency, "price_period" to it.period, "cover" to it.coverUrl) }),
            "messages" to msgs.map { m ->
                obj("id" to m.id, "mine" to (m.senderId == me), "body" to m.body, "attachment_url" to m.attachmentUrl,
                    "attachment_type" to m.attachmentType, "created_at" to m.createdAt, "read" to m.read)
            })
    }

    // JSON {body}, or multipart with a file part "file" and an optional text part "body".
    site("POST", "/api/message/{conv}") { c ->
        val cv = store.conversationFor(c.id("conv"), c.me.id)
        obj("id" to store.post(cv, c.me.id, c.json.s("body").trim(), c.parts["file"]).id)
    }

    // Opens (or reuses) the user's conversation with the owner about a listing and sends the message.
    site("POST", "/api/connect/{id}") { c ->
        val me = c.me
        val l = store.listing(c.id())?.takeIf { it.status == "published" } ?: fail(404, "This property is no longer available.")
        if (l.ownerId == me.id) fail(422, "This is your own listing.")
        val text = c.json.s("message").trim()
        if (text.isEmpty()) fail(422, "Please write a message.")
        val old = store.conversations.firstOrNull { it.listingId == l.id && it.buyerId == me.id }
        val cv = old ?: Store.Conversation(store.newId(), l.id, me.id, l.ownerId)
        store.post(cv, me.id, text, null)
        if (old == null) store.conversations += cv
        store.notifications += Store.Notification(store.newId(), l.ownerId, "enquiry", "New enquiry about ${l.title}",
            "${me.name}: $text", "/account/messages", false, Store.now())
        obj("conversation_id" to cv.id)
    }

    site("POST", "/api/block/{id}") { c ->
        val who = store.user(c.id()) ?: fail(404, "User not found.")
        if (who.id == c.me.id) fail(422, "You can't block yourself.")
        store.blocks += c.me.id to who.id
        obj("blocked" to true)
    }

    api("GET", "/notifications") { c ->
        obj("notifications" to store.notifications.filter { it.userId == c.me.id }
            .sortedWith(compareByDescending<Store.Notification> { it.createdAt }.thenByDescending { it.id })
            .map { obj("id" to it.id, "type" to it.type, "title" to it.title, "body" to it.body, "url" to it.url,
                "read" to it.read, "created_at" to it.createdAt) })
    }

    // Marks the given "ids" read, or all of the user's notifications when none are given.
    api("POST", "/notifications/read") { c ->
        val ids = c.json.optJSONArray("ids")?.let { a -> List(a.length()) { a.optInt(it) } }.orEmpty()
        val hit = store.notifications.filter { it.userId == c.me.id && !it.read && (ids.isEmpty() || it.id in ids) }
        hit.forEach { it.read = true }
        obj("read" to hit.size, "unread" to store.unreadNotifications(c.me.id))
    }
}

/** The conversation [id] if [userId] takes part in it: 404 when unknown, 403 when not theirs. */
internal fun Store.conversationFor(id: Int, userId: Int): Store.Conversation {
    val cv = conversations.firstOrNull { it.id == id } ?: fail(404, "Conversation not found.")
    if (cv.buyerId != userId && cv.ownerId != userId) fail(403, "You are not part of this conversation.")
    return cv
}

/** Appends a message (text and/or file) from [from]; refused when the other side blocked the sender. */
internal fun Store.post(cv: Store.Conversation, from: Int, body: String, file: Part?): Store.Message {
    val to = if (cv.buyerId == from) cv.ownerId else cv.buyerId
    if ((to to from) in blocks) fail(403, "This member is not accepting your messages.")
    if (body.isEmpty() && file == null) fail(422, "Write a message or attach a file.")
    if (file != null && file.bytes.isEmpty()) fail(422, "The file is empty.")
    val id = newId()
    val url = file?.let { "/files/messages/$id/" + (it.filename ?: "file").replace(Regex("[^A-Za-z0-9._-]"), "_") }.orEmpty()
    if (file != null) files[url] = Store.Upload(file.type, file.bytes)
    val type = when { file == null -> ""; file.type.startsWith("image/") -> "image"; else -> "file" }
    return Store.Message(id, cv.id, from, body, url, type, Store.now(), false).also { messages += it }
}

/** A conversation as the app's Convo row reads it, seen by [me]; category is the other side's role. */
private fun Store.convoRow(cv: Store.Conversation, me: Int): JSONObject {
    val other = user(if (cv.buyerId == me) cv.ownerId else cv.buyerId)
    val l = listing(cv.listingId)
    val msgs = messages.filter { it.conversationId == cv.id }
    val last = msgs.lastOrNull()
    return obj("id" to cv.id, "property_id" to cv.listingId, "property_title" to l?.title.orEmpty(), "cover" to l?.coverUrl.orEmpty(),
        "other_id" to other?.id, "other_name" to other?.name.orEmpty(), "other_avatar" to other?.avatar.orEmpty(),
        "other_verified" to (other?.verified == true),
        "last_body" to last?.let { it.body.ifEmpty { if (it.attachmentUrl.isNotEmpty()) "Attachment" else "" } }.orEmpty(),
        "last_message_at" to last?.createdAt.orEmpty(), "unread" to msgs.count { !it.read && it.senderId != me },
        "category" to when { cv.ownerId == me -> "buyer"; other?.type == "agent" -> "agent"; else -> "owner" })
}
