/*
 * Provides null-tolerant helpers for reading backend JSON, plus display formatting. The str,
 * intOrNull, objects and strings extensions turn JSON nulls, missing keys and null arrays into
 * empty strings, null or empty lists instead of throwing. The @JvmName copies can be called as
 * plain functions. img, money and shortTime turn raw values into absolute image URLs, currency
 * text and short timestamps.
 */
package com.gallania.app

import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * A JSON null yields "" instead of the text "null" that optString returns for it.
 */
fun JSONObject.str(k: String): String = if (isNull(k)) "" else optString(k, "")
@JvmName("strOf") fun str(o: JSONObject, k: String): String = o.str(k)
/**
 * A missing or null key gives null, and a non-numeric value falls back to optInt's 0.
 */
fun JSONObject.intOrNull(k: String): Int? = if (isNull(k) || !has(k)) null else optInt(k)

/** All objects in a JSON array. */
fun JSONArray?.objects(): List<JSONObject> {
    val r = mutableListOf<JSONObject>()
    if (this == null) return r
    // Entries that are not objects are skipped, so the list can be shorter than the array.
    for (i in 0 until length()) optJSONObject(i)?.let { r.add(it) }
    return r
}
@JvmName("objectsOf") fun objects(a: JSONArray?): List<JSONObject> = a.objects()

/** All strings in a JSON array. */
fun JSONArray?.strings(): List<String> {
    val r = mutableListOf<String>()
    if (this == null) return r
    for (i in 0 until length()) r.add(optString(i))
    return r
}
@JvmName("stringsOf") fun strings(a: JSONArray?): List<String> = a.strings()

/** Make a possibly-relative backend URL absolute. */
fun img(u: String): String = when {
    u.isEmpty() -> ""
    u.startsWith("http") -> u
    else -> "https://rentals.example$u"
}

/** Format money with a currency code. */
fun money(price: Double, currency: String): String {
    val sym = when (currency) {
        "NGN" -> "₦"; "GHS" -> "GH₵"; "KES" -> "KSh "; "USD" -> "$"
        "GBP" -> "£"; "EUR" -> "€"; "ZAR" -> "R"; else -> "$currency "
    }
    // Rounds to a whole unit and groups digits with commas, so 1234.5 NGN gives ₦1,235.
    return sym + NumberFormat.getIntegerInstance(Locale.US).format(Math.round(price))
}

fun shortTime(raw: String): String {
    // Parses the first 19 characters as UTC. The result shows h:mm a when it falls on today's
    // local date and MMM d otherwise; any parse failure gives "".
    if (raw.length < 16) return ""
    return try {
        val inF = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val date = inF.parse(raw.take(19)) ?: return ""
        val today = Calendar.getInstance(); val d = Calendar.getInstance().apply { time = date }
        val sameDay = today.get(Calendar.YEAR) == d.get(Calendar.YEAR) &&
                today.get(Calendar.DAY_OF_YEAR) == d.get(Calendar.DAY_OF_YEAR)
        SimpleDateFormat(if (sameDay) "h:mm a" else "MMM d", Locale.getDefault()).format(date)
    } catch (e: Exception) { "" }
}
