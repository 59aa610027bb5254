// Part of the backend stand-in for tests and the start: the listing form, new listings, photos, the studio, status, delete.
package com.gallania.stubs

import org.json.JSONObject

private val STATUSES = listOf("draft", "pending", "published", "archived", "rented", "sold")
private val TABS = listOf("draft", "pending", "published", "archived")

internal fun Backend.studioRoutes() {
    api("GET", "/listing-form") { JSONObject(store.form.toString()) }

    // A new listing from a draft's fields, owned by the user and waiting for review.
    api("POST", "/listings") { c ->
        if (c.json.s("title").isBlank()) fail(422, "Please add a title.")
        val id = store.newId()
        val l = store.listingFrom(c.json, id, c.me.id, "pending", Store.now())
        l.slug = Store.slugOf(l.title, id); l.featured = false; l.verified = false; l.views = 0
        l.photos.clear(); l.cover = ""
        store.listings += l
        obj("id" to id, "status" to l.status, "slug" to l.slug)
    }

    // One image in the multipart part "photo"; the first photo becomes the cover.
    api("POST", "/listings/{id}/photos") { c ->
        val l = store.ownListing(c.id(), c.me.id)
        val p = c.parts["photo"] ?: fail(422, "Send the photo as a multipart file part named \"photo\".")
        if (!p.type.startsWith("image/")) fail(422, "The photo must be an image.")
        if (p.bytes.isEmpty()) fail(422, "The photo is empty.")
        val url = "/img/uploads/${l.id}-${store.newId()}." + p.type.substringAfter('/').replace("jpeg", "jpg")
        store.files[url] = Store.Upload(p.type, p.bytes)
        l.photos += url
        if (l.cover.isEmpty()) l.cover = url
        obj("photos" to l.photos.size, "url" to url)
    }

    // The user's listings by tab (rented and sold count as archived), newest first, with counts of all tabs.
    api("GET", "/studio") { c ->
        val status = c.q("status")
        if (status.isNotEmpty() && status !in TABS) fail(422, "Unknown status: $status.")
        val mine = store.listings.filter { it.ownerId == c.me.id }
        val tab = { l: Store.Listing -> if (l.status == "rented" || l.status == "sold") "archived" else l.status }
        val counts = obj(*TABS.map { t -> t to mine.count { tab(it) == t } }.toTypedArray())
            .put("views", mine.sumOf { it.views }).put("total", mine.size)
        obj("counts" to counts, "items" to mine.filter { status.isEmpty() || tab(it) == status }
            .sortedWith(compareByDescending<Store.Listing> { it.createdAt }.thenByDescending { it.id }).map { l ->
                obj("id" to l.id, "title" to l.title, "status" to l.status, "summary" to summary(l), "market" to l.market,
                    "city" to l.city, "cover" to l.coverUrl, "slug" to l.slug, "price" to l.price, "currency" to l.currency,
                    "views" to l.views, "photos" to l.photos.size, "has_description" to (l.description.trim().length >= 30),
                    "has_price" to (l.price > 0), "has_location" to l.city.isNotBlank())
            })
    }

    api("POST", "/listings/{id}/status") { c ->
        val l = store.ownListing(c.id(), c.me.id)
        val s = c.json.s("status").trim().lowercase()
        if (s !in STATUSES) fail(422, "Unknown status: $s.")
        l.status = s
        obj("id" to l.id, "status" to s)
    }

    api("DELETE", "/listings/{id}") { c ->
        val l = store.ownListing(c.id(), c.me.id)
        store.listings.remove(l)
        store.favourites.removeIf { it.second == l.id }
        obj("id" to l.id, "deleted" to true)
    }
}

/** Listing [id] when [userId] owns it: 404 when unknown, 403 when someone else's. */
internal fun Store.ownListing(id: Int, userId: Int): Store.Listing {
    val l = listing(id) ?: fail(404, "This property is no longer available.")
    if (l.ownerId != userId) fail(403, "You can only change your own listings.")
    return l
}

/** E.g. "Apartment · 3 bed · Lekki Phase 1, Lagos". */
private fun summary(l: Store.Listing) = listOf(l.type, l.bedrooms?.let { "$it bed" }.orEmpty(),
    listOf(l.area, l.city).filter { it.isNotBlank() }.joinToString(", ")).filter { it.isNotBlank() }.joinToString(" · ")
