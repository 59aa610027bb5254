/*
 * Holds one listing draft with its fields, photos and upload progress, and round-trips it through
 * a compact JSON form with short keys. toJson writes and from reads the same keys, so both must
 * change together.
 */
package com.gallania.app

import org.json.JSONArray
import org.json.JSONObject

/** One draft: fields + photo slots + upload resume state. */
class Draft(
    val id: String = java.util.UUID.randomUUID().toString(),
    var fields: JSONObject,
    var photos: MutableList<String> = mutableListOf(),
    var state: String = "draft",
    var serverId: Int = 0,
    var uploaded: Int = 0,
    var note: String = "",
    var updated: Long = 0L,
) {
    /**
     * Falls back to Untitled property when the title is missing, empty or only whitespace.
     */
    val title: String
        get() {
            val t = fields.optString("title")
            return t.ifBlank { "Untitled property" }
        }

    fun toJson(): JSONObject =
        JSONObject().put("id", id).put("f", fields).put("p", JSONArray(photos))
            .put("s", state).put("sid", serverId).put("up", uploaded).put("n", note).put("t", updated)

    companion object {
        // Only id is required, since getString throws without it; other keys default, with state
        // becoming draft, numbers 0 and note empty.
        fun from(j: JSONObject): Draft {
            val ph = mutableListOf<String>()
            // A missing p array leaves the draft with an empty photo list.
            j.optJSONArray("p")?.let {
                for (i in 0 until it.length()) ph.add(it.getString(i))
            }
            return Draft(
                id = j.getString("id"),
                fields = j.optJSONObject("f") ?: JSONObject(),
                photos = ph,
                state = j.optString("s", "draft"),
                serverId = j.optInt("sid"),
                uploaded = j.optInt("up"),
                note = j.optString("n"),
                updated = j.optLong("t"),
            )
        }
    }
}
