// Part of the backend stand-in for tests and the start: listings, detail, meta, config, saved and favourites.
package com.gallania.stubs

import org.json.JSONArray
import org.json.JSONObject

internal fun Backend.listingsRoutes() {
    // Public search: q (all words in title/area/city/type), market, cat (type or category), city, beds and
    // baths (minimums), furnished, type; sort price_asc | price_desc | newest, else featured first.
    api("GET", "/listings", auth = false) { c ->
        val words = c.q("q").lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val market = c.q("market").let { if (it.isEmpty()) "" else Store.market(it) }
        val cat = c.q("cat"); val city = c.q("city"); val furnished = c.q("furnished"); val type = c.q("type")
        val beds = c.qint("beds", 0); val baths = c.qint("baths", 0)
        val page = c.qint("page", 1).coerceAtLeast(1); val per = c.qint("per", 12).coerceIn(1, 50)
        val found = store.published().filter { l ->
            val hay = "${l.title} ${l.area} ${l.city} ${l.type}".lowercase()
            words.all { it in hay } && (market.isEmpty() || l.market == market) &&
                (cat.isEmpty() || l.type.equals(cat, true) || l.categories.any { it.equals(cat, true) }) &&
                (city.isEmpty() || l.city.equals(city, true)) && (type.isEmpty() || l.type.equals(type, true)) &&
                (furnished.isEmpty() || l.furnishing.equals(furnished, true)) &&
                (l.bedrooms ?: 0) >= beds && (l.bathrooms ?: 0) >= baths
        }.let { list ->
            val newest = compareByDescending<Store.Listing> { it.createdAt }.thenByDescending { it.id }
            when (c.q("sort")) {
                "price_asc" -> list.sortedBy { it.price }
                "price_desc" -> list.sortedByDescending { it.price }
                "newest" -> list.sortedWith(newest)
                "", "featured" -> list.sortedWith(compareByDescending<Store.Listing> { it.featured }.then(newest))
                else -> fail(422, "Unknown sort: ${c.q("sort")}.")
            }
        }
        val uid = c.user?.id
        obj("listings" to found.drop((page - 1) * per).take(per).map { store.card(it, uid) },
            "page" to page, "per" to per, "total" to found.size, "more" to (page * per < found.size))
    }

    // Detail by id or slug; unpublished listings only for their owner. Each view counts.
    api("GET", "/listings/{key}", auth = false) { c ->
        val key = c.params.getValue("key")
        val uid = c.user?.id
        val l = store.listings.firstOrNull { (it.id.toString() == key || it.slug == key) && (it.status == "published" || it.ownerId == uid) }
            ?: fail(404, "This property is no longer available.")
        l.views++
        val owner = store.user(l.ownerId)
        val similar = store.published().filter { it.id != l.id && (it.city == l.city || it.type == l.type) }
            .sortedByDescending { it.city == l.city }.take(4)
        obj("listing" to store.card(l, uid).apply {
            put("description", l.description); put("photos_list", JSONArray(l.photos))
            put("amenities", JSONArray(l.amenities)); put("furnishing", l.furnishing)
            put("year_built", l.yearBuilt ?: JSONObject.NULL); put("condition", l.condition); put("address", l.address)
            put("views", l.views); put("url", "/property/${l.slug}"); put("floor_plan_url", l.floorPlanUrl)
            put("has_floor_plan", l.floorPlanUrl.isNotEmpty()); put("own", l.ownerId == uid)
            put("contact", obj("phone" to owner?.phone.orEmpty(), "whatsapp" to owner?.phone.orEmpty()))
            put("toilets", l.toilets ?: JSONObject.NULL); put("ref", "GL-%05d".format(l.id)); put("state", l.state)
        }, "similar" to similar.map { store.card(it, uid) })
    }

    api("GET", "/meta", auth = false) {
        val pub = store.published()
        obj("cities" to (store.form.strs("cities") + pub.map { it.city }).distinct(),
            "types" to (store.form.strs("types") + pub.map { it.type }).distinct())
    }

    api("GET", "/config", auth = false) { JSONObject(store.config.toString()) }

    api("GET", "/saved") { c -> obj("listings" to store.savedOf(c.me.id).map { store.card(it, c.me.id) }) }

    // Toggle: saves a listing the user can see, or unsaves it.
    site("POST", "/api/favourite/{id}") { c ->
        val me = c.me.id
        val l = store.listing(c.id())?.takeIf { it.status == "published" || it.ownerId == me }
            ?: fail(404, "This property is no longer available.")
        val saved = !store.favourites.remove(me to l.id)
        if (saved) store.favourites += me to l.id
        obj("saved" to saved, "id" to l.id)
    }
}

/** The user's saved listings that are still visible to them, oldest saved first. */
internal fun Store.savedOf(userId: Int): List<Store.Listing> = favourites.filter { it.first == userId }
    .mapNotNull { f -> listing(f.second)?.takeIf { it.status == "published" || it.ownerId == userId } }

/** A listing as the app's Listing card reads it; `saved` is for [viewer]. */
internal fun Store.card(l: Store.Listing, viewer: Int?): JSONObject {
    val o = user(l.ownerId)
    return obj("id" to l.id, "title" to l.title, "slug" to l.slug, "status" to l.status, "market" to l.market,
        "type" to l.type, "price" to l.price, "currency" to l.currency, "period" to l.period, "bedrooms" to l.bedrooms,
        "bathrooms" to l.bathrooms, "parking" to l.parking, "size" to l.size, "size_unit" to l.sizeUnit, "area" to l.area,
        "city" to l.city, "cover" to l.coverUrl, "photos" to l.photos.size, "verified" to l.verified, "featured" to l.featured,
        "saved" to (viewer != null && (viewer to l.id) in favourites), "lat" to l.lat, "lng" to l.lng,
        "owner" to obj("name" to o?.name.orEmpty(), "verified" to (o?.verified == true), "type" to o?.type.orEmpty()),
        "created_at" to l.createdAt)
}
