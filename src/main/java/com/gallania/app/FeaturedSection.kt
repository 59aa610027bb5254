/*
 * Draws the Featured Properties heading with a See All action and a horizontal row of filter chips
 * built from CHIPS. A chip is shown as selected when its index equals chip.value. Tapping a chip
 * passes the shared scope, repo and state holders to homeScreenSelectChip, together with the
 * tapped index. The section holds no state of its own, so the caller owns the chip, loading, cards
 * and error values.
 */
package com.gallania.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

internal class FeaturedSection(
    private val openBrowse: (String, String, String) -> Unit,
    private val scope: CoroutineScope,
    private val repo: Repo,
    private val chip: MutableState<Int>,
    private val cardsLoading: MutableState<Boolean>,
    private val cards: MutableState<List<Listing>>,
    private val error: MutableState<String?>,
) {
    @Composable
    operator fun invoke(it: LazyItemScope) {
        Column {
            Spacer(Modifier.height(18.dp))
            Heading("Featured Properties", "See All") { openBrowse("", "", "") }
            Spacer(Modifier.height(10.dp))
            LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Chips are keyed by label, so labels must be unique within CHIPS; duplicate keys
                // make the lazy row throw.
                itemsIndexed(CHIPS, key = { _, c -> c.label }) { i, opt ->
                    Chip(opt.label, chip.value == i) {
                        homeScreenSelectChip(scope, repo, chip, cardsLoading, cards, error, i)
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
        }
    }
}
