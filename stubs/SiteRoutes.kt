// Part of the backend stand-in for tests and the start: the guide (assistant), saved searches and reports.
package com.gallania.stubs

import java.util.Locale
import org.json.JSONObject

internal fun Backend.siteRoutes() {
    site("POST", "/api/guide") { c ->
        val q = c.json.s("q").trim()
        if (q.isEmpty()) fail(422, "Please type a question.")
        val history = c.json.optJSONArray("history").objects()
        store.guide(q, history.lastOrNull { it.s("role") == "user" }?.s("text").orEmpty())
    }

    site("POST", "/api/saved-searches") { c ->
        val name = c.json.s("name").trim()
        if (name.isEmpty()) fail(422, "Please name this search.")
        val s = Store.SavedSearch(store.newId(), c.me.id, name, c.json.optJSONObject("query") ?: JSONObject())
        store.savedSearches += s
        obj("id" to s.id)
    }

    site("POST", "/api/saved-searches/{id}/alerts") { c ->
        val s = store.savedSearches.firstOrNull { it.id == c.id() && it.userId == c.me.id } ?: fail(404, "Saved search not found.")
        s.alerts = c.json.optBoolean("alerts", true)
        obj("id" to s.id, "alerts" to s.alerts)
    }

    site("POST", "/api/report") { c ->
        val type = c.json.s("target_type"); val id = c.json.i("target_id") ?: 0; val reason = c.json.s("reason").trim()
        if (type != "property" && type != "user") fail(422, "target_type must be property or user.")
        if (reason.isEmpty()) fail(422, "Please tell us what is wrong.")
        if ((if (type == "property") store.listing(id) else store.user(id)) == null) fail(404, "We couldn't find that $type.")
        store.reports += Store.Report(store.newId(), c.me.id, type, id, reason)
        obj("message" to "Thanks — we'll review this $type.")
    }
}

private val NUMBERS = listOf("one", "two", "three", "four", "five", "six")

/** What a question asks for: any of city, type, minimum bedrooms, market. */
private class Ask(val city: String?, val type: String?, val beds: Int?, val market: String?) {
    val empty get() = city == null && type == null && beds == null && market == null
}

private fun Store.ask(text: String): Ask {
    val t = text.lowercase()
    val pub = published()
    val word = { w: String -> Regex("\\b" + Regex.escape(w.lowercase()) + "(s|es)?\\b").containsMatchIn(t) }
    val beds = Regex("\\b(\\d+|${NUMBERS.joinToString("|")})[ -]?(bed|br\\b)").find(t)?.groupValues?.get(1)
        ?.let { it.toIntOrNull() ?: (NUMBERS.indexOf(it) + 1) }
    val market = when {
        Regex("\\b(buy\\w*|sales?|sell\\w*|purchase)\\b").containsMatchIn(t) -> "sale"
        Regex("\\b(rent\\w*|let|lease\\w*)\\b").containsMatchIn(t) -> "rent"
        else -> null
    }
    return Ask(pub.map { it.city }.distinct().firstOrNull { it.isNotEmpty() && word(it) },
        pub.map { it.type }.distinct().firstOrNull { it.isNotEmpty() && word(it) }, beds, market)
}

/**
 * The assistant's answer from the published listings: matches city/type/bedrooms/market named in [q]
 * (or, when [q] names none, in the user's previous question [earlier]); "cheap"/"budget" sorts by price.
 */
internal fun Store.guide(q: String, earlier: String): JSONObject {
    val pub = published()
    val a = ask(q).takeUnless { it.empty } ?: ask(earlier)
    val cheap = Regex("cheap|budget|afford|lowest").containsMatchIn(q.lowercase())
    val hits = if (a.empty) emptyList() else pub.filter {
        (a.city == null || it.city == a.city) && (a.type == null || it.type == a.type) &&
            (a.beds == null || (it.bedrooms ?: 0) >= a.beds) && (a.market == null || it.market == a.market)
    }.let { l -> if (cheap) l.sortedBy { it.price } else l.sortedWith(compareByDescending<Store.Listing> { it.featured }.thenByDescending { it.views }) }
    val what = listOfNotNull(a.type?.let { "of type $it" }, a.market?.let { "for $it" }, a.city?.let { "in $it" },
        a.beds?.let { "with $it+ bedrooms" }).joinToString(" ")
    val text = when {
        a.empty -> "I can help you find a home. Tell me a city (${pub.map { it.city }.distinct().joinToString(", ")}), " +
            "a property type, the number of bedrooms, or whether you want to rent or buy."
        hits.isEmpty() -> "I couldn't find any listings $what right now. Try another city or fewer requirements."
        else -> hits.first().let { b ->
            "I found ${hits.size} ${if (hits.size == 1) "listing" else "listings"} $what. The best match is “${b.title}” in " +
                "${b.area}, ${b.city} at ${b.currency} ${"%,.0f".format(Locale.US, b.price)}${if (b.market == "rent" && b.period.isNotEmpty()) "/" + b.period else ""}."
        }
    }
    val suggest = pub.sortedBy { it.city == a.city }.map { "${it.type} for ${it.market} in ${it.city}" }.distinct().take(3)
    return obj("text" to text, "actions" to hits.take(3).map { obj("label" to it.title, "url" to "/property/${it.slug}") },
        "suggest" to suggest)
}
