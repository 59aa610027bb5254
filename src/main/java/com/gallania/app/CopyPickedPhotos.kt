package com.gallania.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// After the photo picker returns: copy the picked photos into this draft's files (at most 20 in total).
class CopyPickedPhotos(
    private val photos: SnapshotStateList<String>,
    private val adding: MutableState<Boolean>,
    private val uris: List<Uri>,
    private val ctx: Context,
    private val addedNow: MutableList<String>,
) {
    suspend operator fun invoke() {
        adding.value = true
        // Slots left under the 20-photo cap; with 17 photos, room is 3 and further URIs are
        // dropped.
        val room = 20 - photos.size
        val newFiles = withContext(Dispatchers.IO) {
            // URIs whose copy returns null are skipped, so fewer than room files may be added.
            uris.take(room).mapNotNull { uri -> Drafts.addPhoto(ctx, uri) }
        }
        newFiles.forEach { f -> photos.add(f); addedNow.add(f) }
        adding.value = false
    }
}
