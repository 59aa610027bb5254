/*
 * Loads conversations into Compose state on a coroutine, and turns a timestamp's leading date into
 * a UTC day label.
 */
package com.gallania.app

import androidx.compose.runtime.MutableState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// A quiet load neither shows the spinner nor reports errors.
private fun loadMessages(scope: CoroutineScope, loading: MutableState<Boolean>, error: MutableState<String>, repo: Repo, convos: MutableState<List<Convo>>, quiet: Boolean = false) { scope.launch { if (!quiet) { loading.value = true; error.value = "" }
    val res = online { repo.conversations() }
    res.getOrNull()?.let { convos.value = it; error.value = "" }
    // On failure the previous list is left in place.
    res.exceptionOrNull()?.let { if (!quiet) error.value = it.friendly() }
    // Cleared even on a quiet load, so a quiet load can end a spinner that another load started.
    loading.value = false } }

/**
 * Only the first ten characters, read as yyyy-MM-dd, are used; shorter input gives an empty label.
 */
internal fun dayLabel(raw: String): String {
    val day = raw.take(10)
    if (day.length < 10) return ""
    // Text that fails to parse comes back as those ten characters.
    return try {
        val src = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val d = src.parse(day) ?: return day
        val today = src.format(Date())
        // Yesterday is taken as exactly 24 hours before now, formatted in UTC.
        val yesterday = src.format(Date(System.currentTimeMillis() - 86_400_000L))
        when (day) {
            today -> "Today"
            yesterday -> "Yesterday"
            else -> SimpleDateFormat("d MMM yyyy", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(d)
        }
    } catch (_: Exception) { day }
}
