/*
 * Renders one server listing as a card and keeps string values in a private SharedPreferences
 * file. The card reads every field with opt getters, so missing keys give 0, false, 0.0 or an
 * empty string instead of throwing. The status string picks the badge, the primary action and
 * which menu items appear. Edits, web pages and status changes go back to the caller through the
 * onEdit, openWeb and change callbacks.
 */
package com.gallania.app

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import org.json.JSONObject

// Card for a listing loaded from the server: status badge, cover image, price and views,
// a primary action and a menu of status changes.
@Composable
internal fun ServerCard(listing: JSONObject, tab: String, onEdit:()->Unit, openWeb:(String,String)->Unit, change:(String,String)->Unit) {
    val context = LocalContext.current

    val p = Progress(listing.optInt("photos"), listing.optBoolean("has_description"), listing.optBoolean("has_price"), listing.optBoolean("has_location"))
    val photo = img(listing.optString("cover"))
    val slug = listing.optString("slug"); val status = listing.optString("status")
    // Any other status, including an empty one, shows a yellow Draft badge.
    val (label, colorTone) = when (status) {
        "published" -> "Published" to Color(0xFFD5F2E3)
        "pending" -> "In review" to Color(0xFFDDEBFF)
        "archived" -> "Archived" to Color(0xFFE6E6E6)
        else -> "Draft" to Color(0xFFFFE3A3)
    }
    // For example, price 250000 with no currency and 12 views gives money(250000.0, "NGN")
    // followed by " · 12 views". The primary lambda is remembered per status, slug and callbacks,
    // and a published listing without a slug falls back to onEdit.
    DraftShell(
        title = listing.optString("title").ifBlank { "Untitled property" },
        badge = label,
        badgeColor = colorTone,
        caption = money(listing.optDouble("price", 0.0), listing.optString("currency").ifEmpty { "NGN" }) + " · ${listing.optInt("views")} views",
        photoCount = listing.optInt("photos"),
        cover = { if (photo.isNotEmpty()) AsyncImage(model = photo, contentDescription=null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize()) },
        p = p,
        status = "",
        statusColor = Brand.muted,
        primary = if (status == "published") "View property" else "Continue editing",
        onPrimary = remember(status, slug, openWeb, onEdit) { { if (status == "published") { if (slug.isNotEmpty()) openWeb("Property", "/property/$slug") else onEdit() } else onEdit() } },
        menu = {
            MenuItem({ Text("Edit") }, onEdit)
            MenuItem({ Text("Preview") }) { openWeb("Preview", "/account/listings/${listing.optInt("id")}/preview") }
            if (status=="published") {
                // Only published listings get these items; Share sends the title, a newline and
                // the public property URL through a system chooser.
                MenuItem({ Text("Share") }) {
                    val url = "https://homes-studio.example/property/$slug"
                    context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "${listing.optString("title")}\n$url"), "Share property"))
                }
                MenuItem({ Text("Property Performance") }) { openWeb("Property Performance", "/account/performance") }
                val market = listing.optString("market")
                // A market of "rent" calls change("rented", "Marked as rented."), and any other
                // value, including an empty one, marks the listing sold.
                MenuItem({ Text(if(market=="rent") "Mark as rented" else "Mark as sold") }) { change(if(market=="rent") "rented" else "sold", "Marked as ${if(market=="rent") "rented." else "sold."}") }
                MenuItem({ Text("Pause listing") }) { change("draft", "Property paused and moved to drafts.") }
            }
            if (status=="archived") MenuItem({ Text("Restore") }) { change("draft", "Restored as a draft.") } else MenuItem({ Text("Archive") }) { change("archived", "Property archived.") }
        }
    )
}

/**
 * Returns null when the key was never written; writeCache uses apply(), so a later read in this
 * process already sees the new value.
 */
internal fun readCache(c: Context, key: String): String? = c.applicationContext.getSharedPreferences("ls_studio", Context.MODE_PRIVATE).getString(key, null)
internal fun writeCache(c: Context, key: String, v: String) { c.applicationContext.getSharedPreferences("ls_studio", Context.MODE_PRIVATE).edit().putString(key, v).apply() }
