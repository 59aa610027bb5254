/*
 * Renders the browse results in one of three forms: an empty-state message when the list is empty,
 * a two-column grid when grid is set, or a scrolling list otherwise. Both lazy layouts key entries
 * by listing id. Only the list form uses listState, shows a distance line under each entry and can
 * add a load-more footer.
 */
package com.gallania.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items as gridItems
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun BrowseListContent(
    openListing: (Int) -> Unit,
    scope: CoroutineScope,
    repo: Repo,
    listState: LazyListState,
    ctx: Context,
    results: MutableState<List<Listing>>,
    grid: MutableState<Boolean>,
    contacting: MutableState<Listing?>,
    note: MutableState<String>,
    reporting: MutableState<Listing?>,
    more: MutableState<Boolean>
) {
// Emptiness is checked first, so an empty result list never reaches the grid or the list, even
// when grid is true.
if (results.value.isEmpty()) {
  EmptyState("No properties found", "Try a different search or clear your filters.")
} else if (grid.value) {
  LazyVerticalGrid(
    columns = GridCells.Fixed(2),
    contentPadding = PaddingValues(16.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
    horizontalArrangement = Arrangement.spacedBy(12.dp)
  ) {
    // Compose requires unique keys, so two listings with the same id in results would fail here.
    gridItems(results.value, key = { it.id }) { entry ->
      ListingCard(entry, { openListing(entry.id) }, ToggleListingAction(entry, scope, results, repo), Modifier.fillMaxWidth(), true)
    }
  }
} else {
  LazyColumn(
    state = listState,
    contentPadding = PaddingValues(16.dp),
    verticalArrangement = Arrangement.spacedBy(16.dp)
  ) {
    items(results.value, key = { it.id }) { entry ->
      val id = entry.id
      val d = distance(ctx, entry)
      // The entry is wrapped in a one-element list. The value ListingItem returns is then called
      // with this item scope and index 0, so it renders exactly this entry.
      ListingItem(listOf(entry), openListing, scope, repo, ctx, results, contacting, note, reporting)(this, 0)
      DistanceLine(d)
    }
    // The footer is one extra item after all results and is shown only while more is true.
    if (more.value) {
      item {
        LoadMoreFooter()
      }
    }
  }
}
}
