package com.gallania.app

import org.json.JSONObject

class Notice(
    val id: Int,
    val type: String,
    val title: String,
    val body: String,
    val url: String,
    val read: Boolean,
    val createdAt: String,
) {
    val kind get() = type
    val link get() = url
    /** Null while unread. */
    val readAt: String? get() = if (read) createdAt else null
    /** createdAt ("yyyy-MM-dd HH:mm:ss", UTC) in epoch ms; 0 when it doesn't parse. */
    val timeMs: Long get() = runCatching {
        java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
            .apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }.parse(createdAt.take(19))!!.time
    }.getOrDefault(0L)

    companion object {
        /**
         * A missing id becomes 0 and missing strings become "". The url is kept as sent and is not
         * passed through img.
         */
        fun from(o: JSONObject) = Notice(
            id = o.optInt("id"),
            type = o.str("type"),
            title = o.str("title"),
            body = o.str("body"),
            url = o.str("url"),
            // "read" may come as a number or a boolean
            read = o.optInt("read") == 1 || o.optBoolean("read"),
            createdAt = o.str("created_at"),
        )
    }
}
