/*
 * Renders one listing as a card in a lazy list and wires up its actions. Each call reads the
 * listing at index from items and passes BrowseCard its callbacks. Open passes the listing id to
 * openListing, and favorite goes through toggle with the shared scope, results state and repo.
 * Share and Instagram both call share, with ig false or true. Contact and report only store the
 * listing in contactingState or reportingState for other code to act on.
 */
package com.gallania.app

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ListingItem(
    private val items: List<Listing>,
    private val openListing: (Int) -> Unit,
    private val scope: CoroutineScope,
    private val repo: Repo,
    private val context: Context,
    private val resultsState: MutableState<List<Listing>>,
    private val contactingState: MutableState<Listing?>,
    private val noteState: MutableState<String>,
    private val reportingState: MutableState<Listing?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Read during composition, so every callback below captures this listing instead of
        // reading items again later. An index outside items throws here.
        val listing = items[index]
        BrowseCard(
            listing = listing,
            onOpen = {
                openListing(listing.id)
            },
            onFavorite = {
                toggle(
                    scope = scope,
                    resultsState = resultsState,
                    repo = repo,
                    l = listing,
                )
            },
            onContact = {
                contactingState.value = listing
            },
            onShare = {
                share(
                    context = context,
                    noteState = noteState,
                    l = listing,
                    ig = false,
                )
            },
            onIg = {
                share(
                    context = context,
                    noteState = noteState,
                    l = listing,
                    ig = true,
                )
            },
            onReport = {
                reportingState.value = listing
            },
        )
    }
}
