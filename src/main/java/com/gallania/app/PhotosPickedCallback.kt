package com.gallania.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the picker's captured state and forwards it, with the picked URIs, to addPickedPhotos.
 */
class PhotosPickedCallback(
    val scope: CoroutineScope,
    val photos: SnapshotStateList<String>,
    val adding: MutableState<Boolean>,
    val context: Context,
    val addedNow: MutableList<String>
) : Function1<List<Uri>, Unit> {
    override fun invoke(uris: List<Uri>) {
        addPickedPhotos(scope, photos, adding, context, addedNow, uris)
    }
}
