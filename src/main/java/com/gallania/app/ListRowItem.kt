/*
 * Draws one grid row of listing cards inside a lazy list: index picks an already-grouped row from
 * items, and each card gets equal weight so the cards share the row width. Each card's open click
 * goes to openListing, while its toggle handler is built from scope, repo and the shared cards
 * state.
 */
package com.gallania.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

internal class ListRowItem(
    private val items: List<List<Listing>>,
    private val cols: Int,
    private val openListing: (Int) -> Unit,
    private val scope: CoroutineScope,
    private val repo: Repo,
    private val cards: MutableState<List<Listing>>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val row = items[index]
        Row(
            Modifier
                .padding(horizontal = 16.dp)
                .padding(bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // With cols 3 and a row of 2 listings, two cards and one spacer each take a third of
            // the width. A row longer than cols gives repeat a negative count, which adds nothing,
            // so its cards just narrow.
            row.forEach { l ->
                ListingCard(
                    l,
                    OpenListingClick(openListing, l),
                    ToggleListingClick(scope, cards, repo, l),
                    Modifier.weight(1f)
                )
            }
            // Pad a short last row so its cards keep the same width as full rows.
            repeat(cols - row.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}
