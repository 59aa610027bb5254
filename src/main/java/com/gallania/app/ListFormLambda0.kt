package com.gallania.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the picker's captured state and forwards it, with the picked URIs, to listFormLambda0.
 */
class ListFormLambda0(
    val scope: CoroutineScope,
    val items: SnapshotStateList<String>,
    val state: MutableState<Boolean>,
    val context: Context,
    val names: MutableList<String>
) : Function1<List<Uri>, Unit> {
    override fun invoke(p1: List<Uri>) {
        listFormLambda0(scope, items, state, context, names, p1)
    }
}
