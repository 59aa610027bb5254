package com.gallania.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the block on the IO dispatcher; any exception comes back as a failed Result instead of
 * propagating.
 */
suspend fun <T> online(block: () -> T): Result<T> = withContext(Dispatchers.IO) { runCatching { block() } }
/**
 * Only ApiError messages are shown as-is; any other failure is reported as a connection problem.
 */
fun friendly(e: Throwable) = if (e is ApiError) (e.message ?: "Something went wrong. Please try again.") else "No connection. Check your internet and try again."

fun openInBrowser(context: Context, url: String) {
    try {
        // startActivity throws when no app can handle the URL; that is caught, and the tap then
        // does nothing.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: Exception) {
    }
}

@JvmName("friendlyOf") fun Throwable.friendly() = friendly(this)
