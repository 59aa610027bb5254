/*
 * Keeps listing drafts as JSON in the "ls_drafts" preferences under "d:<id>", with a
 * newline-joined "ids" index listing them, and reads and writes them under DRAFT_LOCK. addPhoto
 * shrinks and rotates a picked image into a JPEG under filesDir/drafts and returns its path. sync
 * runs under SYNC_LOCK: it creates each waiting listing on the server, uploads its photos in
 * order, and saves progress after every step, so an interrupted run resumes rather than repeating
 * work.
 */
package com.gallania.app

import android.content.Context
import android.content.SharedPreferences
import android.media.ExifInterface
import android.net.Uri

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import org.json.JSONObject

private val DRAFT_LOCK = Any()
private val SYNC_LOCK = Any()

object Drafts {
    private fun prefs(c: Context) = c.applicationContext.getSharedPreferences("ls_drafts", Context.MODE_PRIVATE)

    // An unset or empty index splits to [""], which the filter drops, giving an empty list.
    private fun ids(c: Context) = prefs(c).getString("ids", "").orEmpty().split("\n").filter { it.isNotEmpty() }

    fun all(c: Context): List<Draft> = synchronized(DRAFT_LOCK) {
        val p = prefs(c)
        // Drafts whose JSON is missing or fails to parse are dropped, and the rest are ordered
        // newest update first.
        ids(c).mapNotNull { id ->
            try { Draft.from(JSONObject(p.getString("d:$id", "") ?: "")) } catch (e: Exception) { null }
        }.sortedByDescending { it.updated }
    }

    fun get(c: Context, id: String): Draft? =
        synchronized(DRAFT_LOCK) { try { Draft.from(JSONObject(prefs(c).getString("d:$id", "") ?: "")) } catch (e: Exception) { null } }

    fun save(c: Context, d: Draft) = synchronized(DRAFT_LOCK) {
        d.updated = System.currentTimeMillis()
        // The id is appended only when absent, so saving an existing draft again does not
        // duplicate it in the index.
        val list = ids(c).toMutableList(); if (d.id !in list) list += d.id
        prefs(c).edit().putString("d:${d.id}", d.toJson().toString()).putString("ids", list.joinToString("\n")).apply()
    }

    // Unlike save, this leaves the updated time and the index alone, and does nothing when the
    // draft is gone.
    private fun update(c: Context, id: String, change: (Draft) -> Unit) = synchronized(DRAFT_LOCK) {
        // get takes DRAFT_LOCK again, and JVM monitors are reentrant, so this does not deadlock.
        val d = get(c, id) ?: return@synchronized
        change(d)
        prefs(c).edit().putString("d:$id", d.toJson().toString()).apply()
    }

    fun remove(c: Context, id: String) = synchronized(DRAFT_LOCK) {
        // delete staged photo files too
        get(c, id)?.photos?.forEach { runCatching { File(it).delete() } }
        val list = ids(c).filter { it != id }
        prefs(c).edit().remove("d:$id").putString("ids", list.joinToString("\n")).apply()
    }

    /** Removes every draft with its photos and clears the studio preferences. */
    fun clearAll(c: Context) {
        all(c).forEach { remove(c, it.id) }
        c.applicationContext.getSharedPreferences("ls_studio", Context.MODE_PRIVATE).edit().clear().apply()
    }

    // Drafts left in "sending" by an interrupted sync still count, because sync retries them.
    fun waiting(c: Context): Int = all(c).count { it.state == "queued" || it.state == "sending" }

    fun addPhoto(c: Context, uri: Uri): String? {
        val r = c.contentResolver
        return try {
            val b = android.graphics.BitmapFactory.Options(); b.inJustDecodeBounds = true
            r.openInputStream(uri)?.use { android.graphics.BitmapFactory.decodeStream(it, null, b) }
            var s = 1; val big = maxOf(b.outWidth, b.outHeight)
            // For a 5000-px side, s becomes 2 (5000/4 = 1250 is under 1920), decoding about 2500
            // px, which the matrix then scales by 0.768.
            while (big / (s * 2) >= 1920) s *= 2
            val opts = android.graphics.BitmapFactory.Options(); opts.inSampleSize = s
            val bmp = r.openInputStream(uri)?.use { android.graphics.BitmapFactory.decodeStream(it, null, opts) } ?: return null
            // A third stream reads EXIF; any failure falls back to normal orientation.
            val orient = runCatching { r.openInputStream(uri)?.use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) } } .getOrNull() ?: ExifInterface.ORIENTATION_NORMAL
            val m = android.graphics.Matrix()
            val sc = 1920f / maxOf(bmp.width, bmp.height)
            // Images are only ever shrunk to a 1920-px longest side, never enlarged.
            if (sc < 1f) m.postScale(sc, sc)
            when (orient) {
                ExifInterface.ORIENTATION_ROTATE_90 -> m.postRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> m.postRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> m.postRotate(270f)
            }
            // An identity matrix means no scale or turn is needed, so the decoded bitmap is
            // written as is.
            val out = if (!m.isIdentity) android.graphics.Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true) else bmp
            val dir = File(c.filesDir, "drafts"); dir.mkdirs()
            val f = File(dir, "${java.util.UUID.randomUUID()}.jpg")
            FileOutputStream(f).use { out.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, it) }
            f.absolutePath
        } catch (e: Exception) { null }
    }

    /** The outbox loop: only when signed in. */
    fun sync(c: Context, session: Session): Int {
        if (!session.signedIn()) return 0
        // SYNC_LOCK keeps two sync runs from sending the same drafts at once.
        synchronized(SYNC_LOCK) {
        val sent = intArrayOf(0)
        // all() is newest first, so reversing sends the oldest drafts first.
        for (draft in all(c).filter { it.state == "queued" || it.state == "sending" }.reversed()) {
            val id = draft.id
            // Marking "sending" first means a run cut short leaves the draft counted by waiting
            // and picked up again.
            update(c, id) { it.state = "sending"; it.note = "" }
            try {
                var d = get(c, id) ?: continue
                // A serverId of 0 means no listing exists yet; storing the returned id makes a
                // retry skip the POST.
                if (d.serverId == 0) {
                    val listing = session.call("POST", "/listings", d.fields)
                    update(c, id) { it.serverId = listing.optInt("id") }
                    d = get(c, id) ?: continue
                }
                // The persisted uploaded index advances per photo, so a retry resumes at the next
                // one; missing files are skipped but still counted.
                while (d.uploaded < d.photos.size) {
                    val file = File(d.photos[d.uploaded])
                    if (file.exists()) {
                        // Other upload errors skip the photo; auth, rate-limit and server errors stop the sync.
                        try { session.upload("/listings/${d.serverId}/photos", file) }
                        catch (e: ApiError) { if (e.status == 401 || e.status == 429 || e.status >= 500) throw e }
                    }
                    update(c, id) { it.uploaded += 1 }
                    d = get(c, id) ?: break
                }
                // sent: the local photo files are deleted
                update(c, id) { x -> x.photos.forEach { runCatching { File(it).delete() } }; x.state = "sent"; x.note = "" }
                sent[0] += 1
            } catch (e: ApiError) {
                // Only real rejections fail the draft; transport trouble waits and retries.
                if (e.status == 401 || e.status == 429 || e.status >= 500) { update(c, id) { it.state = "queued" }; break }
                update(c, id) { it.state = "failed"; it.note = e.message ?: "The server could not accept this property." }
            } catch (e: IOException) {
                // Network failure requeues the draft and stops the run, keeping the remaining
                // drafts for the next sync.
                update(c, id) { it.state = "queued" }; break
            }
        }
        return sent[0]
        }
    }
}
