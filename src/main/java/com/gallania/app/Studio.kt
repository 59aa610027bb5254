/*
 * Helpers for listing screens: preset listing templates, a dropdown item that closes its menu
 * through a composition local, draft completeness checks, relative-time text, JSON array reading
 * and tab keys. MenuItem depends on a provider setting LocalMenuClose.
 */
package com.gallania.app

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import org.json.JSONArray
import org.json.JSONObject

// ---------------------------------------------------------------------------
// Listing templates
// ---------------------------------------------------------------------------
internal data class Template(
    val name: String, val desc: String, val market: String, val type: String,
    val beds: String, val baths: String, val period: String, val furnishing: String = "",
    val amenities: List<String> = emptyList()
)

/**
 * Positional arguments follow the Template order; an empty string leaves that field unset, so the
 * land preset has no beds, baths or period.
 */
private val TEMPLATES = listOf(
    Template("2-bedroom apartment for rent", "Rent per year, 2 beds, 2 baths", "rent", "Apartment", "2", "2", "year"),
    Template("3-bedroom flat for rent", "Rent per year, 3 beds, 3 baths", "rent", "Apartment", "3", "3", "year"),
    Template("Family house for sale", "4 beds, 4 baths, parking", "sell", "House", "4", "4", "", "", listOf("Parking")),
    Template("Furnished short-let", "Rent per night, furnished", "rent", "Apartment", "1", "1", "night", "furnished"),
    Template("Land plot for sale", "Plot of land", "sell", "Land", "", "", ""),
    Template("Commercial space for rent", "Office or shop, rent per year", "rent", "Commercial", "", "1", "year")
)

/**
 * The default is a no-op, so a MenuItem outside any provider only runs its own action.
 */
internal val LocalMenuClose = compositionLocalOf<() -> Unit> { {} }

// Closes the enclosing menu before running the item's action.
@Composable
internal fun MenuItem(content: @Composable () -> Unit, onClick: () -> Unit) {
    val close = LocalMenuClose.current
    // Keyed on both lambdas so the combined handler is rebuilt whenever either changes.
    val onSelect = remember(close, onClick) {
        {
            close()
            onClick()
        }
    }
    DropdownMenuItem(text = content, onClick = onSelect)
}

/**
 * Description must be at least 30 characters after trimming; a missing or non-numeric price falls
 * back to -1.0 and fails the pricing check.
 */
internal fun progressOf(d: Draft): Progress {
    val f = d.fields
    return Progress(
        photos = d.photos.size,
        description = f.optString("description").trim().length >= 30,
        pricing = f.optDouble("price", -1.0) >= 0 && f.has("price"),
        location = f.optString("city").isNotBlank()
    )
}

/**
 * Whole units are floored: 125 minutes gives h = 2, so "2 hours ago". Non-positive and future
 * timestamps both give "just now".
 */
internal fun ago(t: Long): String {
    if (t <= 0) return "just now"
    val mins = (System.currentTimeMillis() - t) / 60000
    if (mins < 1) return "just now"
    if (mins < 60) return "$mins minute${if (mins == 1L) "" else "s"} ago"
    val h = mins / 60
    if (h < 24) return "$h hour${if (h == 1L) "" else "s"} ago"
    val d = h / 24
    return "$d day${if (d == 1L) "" else "s"} ago"
}

/**
 * A null array gives an empty list, and entries that are not objects are skipped.
 */
internal fun JSONArray?.objs(): List<JSONObject> = buildList {
    if (this@objs == null) return@buildList
    for (i in 0 until length()) optJSONObject(i)?.let(::add)
}

/**
 * Each pair is a key followed by its label.
 */
internal val TABS = listOf(
    "drafts" to "Drafts",
    "published" to "Published",
    "pending" to "Pending Sync",
    "archived" to "Archived"
)

/**
 * Only 0..9 is padded: 7.twoDigits() is "07", and (-3).twoDigits() stays "-3".
 */
internal fun Int.twoDigits(): String = if (this in 0..9) "0$this" else "$this"
