/*
 * Holds one chat message built from a backend JSON object. from tolerates missing keys, defaulting
 * them to 0, false or empty strings, and makes the attachment URL absolute through img.
 */
package com.gallania.app

import org.json.JSONObject

// ── Models ────────────────────────────────────────────────────────────────────

class Msg(
    val id: Int,
    val mine: Boolean,
    val body: String,
    val attachment: String,
    val createdAt: String,
    val read: Boolean = false,
    val attType: String = "",
) {
    companion object {
        fun from(o: JSONObject) = Msg(
            id = o.optInt("id"),
            mine = o.optBoolean("mine"),
            body = o.str("body"),
            attachment = img(o.str("attachment_url")),
            createdAt = o.str("created_at"),
            read = o.optBoolean("read"),
            attType = o.str("attachment_type"),
        )
    }
}
