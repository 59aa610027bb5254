/*
 * Bundles the listing form's JSON payload, photo and URI lists, draft, amenity list, Android
 * context, coroutine scope, completion callback, every editable field state and the session into
 * one object that is itself a () -> Unit, so it can be handed to anything expecting a plain
 * callback. The field values are held as MutableState references rather than copied strings, so
 * whatever submitDraft reads from them is the value at the moment of the call, not at
 * construction.
 */
package com.gallania.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Captures the whole form so a no-argument click handler can call submitDraft.
 */
class SubmitDraftAction(
    val json: JSONObject,
    val photos: SnapshotStateList<String>,
    val uris: List<Uri>,
    val draft: Draft?,
    val amenities: SnapshotStateList<String>,
    val context: Context,
    val scope: CoroutineScope,
    val onDone: () -> Unit,
    val title: MutableState<String>,
    val description: MutableState<String>,
    val type: MutableState<String>,
    val listingType: MutableState<String>,
    val price: MutableState<String>,
    val currency: MutableState<String>,
    val pricePeriod: MutableState<String>,
    val bedrooms: MutableState<String>,
    val bathrooms: MutableState<String>,
    val toilets: MutableState<String>,
    val parking: MutableState<String>,
    val size: MutableState<String>,
    val furnishing: MutableState<String>,
    val city: MutableState<String>,
    val state: MutableState<String>,
    val area: MutableState<String>,
    val address: MutableState<String>,
    val session: Session
) : Function0<Unit> {
    /**
     * Keeps no state of its own and guards nothing, so each invocation forwards the same captured
     * objects to submitDraft again.
     */
    override fun invoke() {
        // Arguments are positional; swapping two of the seventeen string states would bind the
        // wrong fields without any compile error.
        submitDraft(json, photos, uris, draft, amenities, context, scope, onDone, title, description, type, listingType, price, currency, pricePeriod, bedrooms, bathrooms, toilets, parking, size, furnishing, city, state, area, address, session)
    }
}
