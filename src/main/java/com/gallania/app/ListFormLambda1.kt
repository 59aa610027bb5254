package com.gallania.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Captures the whole form so a no-argument click handler can call listFormLambda1.
 */
class ListFormLambda1(
    val json: JSONObject,
    val photos: SnapshotStateList<String>,
    val uris: List<Uri>,
    val draft: Draft?,
    val amenities: SnapshotStateList<String>,
    val context: Context,
    val scope: CoroutineScope,
    val onDone: () -> Unit,
    val state0: MutableState<String>,
    val state1: MutableState<String>,
    val state2: MutableState<String>,
    val state3: MutableState<String>,
    val state4: MutableState<String>,
    val state5: MutableState<String>,
    val state6: MutableState<String>,
    val state7: MutableState<String>,
    val state8: MutableState<String>,
    val state9: MutableState<String>,
    val state10: MutableState<String>,
    val state11: MutableState<String>,
    val state12: MutableState<String>,
    val state13: MutableState<String>,
    val state14: MutableState<String>,
    val state15: MutableState<String>,
    val state16: MutableState<String>,
    val session: Session
) : Function0<Unit> {
    override fun invoke() {
        // Arguments are positional; swapping two of the seventeen string states would bind the
        // wrong fields without any compile error.
        listFormLambda1(json, photos, uris, draft, amenities, context, scope, onDone, state0, state1, state2, state3, state4, state5, state6, state7, state8, state9, state10, state11, state12, state13, state14, state15, state16, session)
    }
}
