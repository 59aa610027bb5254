/*
 * Builds a property's detail data from a JSON response: its listing object holds the fields and a
 * sibling similar array holds related listings. Listing.from parses the shared core into base, and
 * the remaining fields are read one by one with defaults for absent keys.
 */
package com.gallania.app

import org.json.JSONObject

class Detail(
    val base: Listing,
    val description: String,
    val photos: List<String>,
    val amenities: List<String>,
    val furnishing: String,
    val yearBuilt: Int?,
    val condition: String,
    val address: String,
    val views: Int,
    val url: String,
    val floorPlanUrl: String,
    val hasFloorPlan: Boolean,
    /** Your own listing. */
    val own: Boolean,
    // Contact numbers; empty when the listing has no contact block.
    val phone: String,
    val whatsapp: String,
    val toilets: Int?,
    val ref: String,
    val ownerType: String,
    val similar: List<Listing>,
) {
    companion object {
        fun from(root: JSONObject): Detail {
            // getJSONObject throws JSONException when listing is missing, so such a response fails
            // the whole parse.
            val l = root.getJSONObject("listing")
            // contact may be absent; phone and whatsapp then become empty strings.
            val contact = l.optJSONObject("contact")
            // An absent owner becomes an empty object, so str still receives a JSONObject when
            // reading type.
            val owner = l.optJSONObject("owner") ?: JSONObject()
            // yearBuilt and toilets go through intOrNull and can be null, whereas views uses
            // optInt and reads as 0 when absent; similar comes from root, not from the listing
            // object.
            return Detail(
                base = Listing.from(l),
                description = str(l, "description"),
                photos = l.optJSONArray("photos_list").strings().map(::img),
                amenities = l.optJSONArray("amenities").strings(),
                furnishing = str(l, "furnishing"),
                yearBuilt = l.intOrNull("year_built"),
                condition = str(l, "condition"),
                address = str(l, "address"),
                views = l.optInt("views"),
                url = str(l, "url"),
                floorPlanUrl = str(l, "floor_plan_url"),
                hasFloorPlan = l.optBoolean("has_floor_plan"),
                own = l.optBoolean("own"),
                phone = contact?.let { str(it, "phone") } ?: "",
                whatsapp = contact?.let { str(it, "whatsapp") } ?: "",
                toilets = l.intOrNull("toilets"),
                ref = str(l, "ref"),
                ownerType = str(owner, "type"),
                similar = root.optJSONArray("similar").objects().map { Listing.from(it) },
            )
        }
    }
}
