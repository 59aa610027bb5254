/*
 * Copies a picked attachment into app storage, returning the file or null on any exception; images
 * go through Drafts.addPhoto, others into the cache directory.
 */
package com.gallania.app

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

suspend fun copyAttachment(
    image: Boolean,
    ctx: Context,
    uri: Uri,
): File? {
    return try {
        if (image) {
            Drafts.addPhoto(ctx, uri)?.let { File(it) }
        } else {
            val raw = uri.lastPathSegment?.substringAfterLast('/') ?: "file"
            // Characters other than letters, digits, dot, underscore or hyphen become underscores,
            // so "my doc.pdf" becomes "my_doc.pdf".
            val name = raw.replace(Regex("[^A-Za-z0-9._-]"), "_")
            // The timestamp prefix keeps same-named picks from overwriting each other.
            val dest = File(ctx.cacheDir, "att_" + System.currentTimeMillis() + "_" + name)
            ctx.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(dest).use { input.copyTo(it) }
            }
            // Attachments larger than 12 MiB are discarded.
            if (dest.length() > 12L shl 20) {
                dest.delete()
                null
            } else {
                dest
            }
        }
    } catch (_: Exception) {
        null
    }
}
