/*
 * Models one conversation row parsed from a JSON object, with defaults filling absent fields.
 */
package com.gallania.app

import org.json.JSONObject

class Convo(
    val id: Int,
    val propertyTitle: String,
    val cover: String,
    val otherName: String,
    val otherAvatar: String,
    val last: String,
    val lastAt: String,
    val unread: Int,
    val category: String = "buyer",
    val verified: Boolean = false,
    val propertyId: Int = 0,
) {
    companion object {
        /**
         * A missing name falls back to Member and a missing category to buyer; cover and avatar
         * pass through img, and absent ints read as 0 and absent verified as false.
         */
        fun from(o: JSONObject) =
            Convo(
                o.optInt("id"), str(o, "property_title"), img(str(o, "cover")),
                str(o, "other_name").ifEmpty { "Member" }, img(str(o, "other_avatar")),
                str(o, "last_body"), str(o, "last_message_at"), o.optInt("unread"),
                str(o, "category").ifEmpty { "buyer" }, o.optBoolean("other_verified"), o.optInt("property_id"),
            )
    }
}
