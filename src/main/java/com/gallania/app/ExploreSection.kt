/*
 * Builds one lazy-list item with three parts: a location heading whose action calls openBrowse
 * with three empty strings, a horizontal rail with one tile per CITIES entry plus a trailing
 * "more" tile, and a second heading with an empty action. The cover and count maps are only handed
 * through to each city tile.
 */
package com.gallania.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** "Explore by Location" rail with a trailing "more" tile, followed by the tools heading. */
internal class ExploreSection(
    private val openBrowse: (String, String, String) -> Unit,
    private val cityCover: SnapshotStateMap<String, String>,
    private val cityCount: SnapshotStateMap<String, Int>,
) {

@Composable
operator fun invoke(scope: LazyItemScope) {
    Column { Spacer(Modifier.height(8.dp))
        Heading("Explore by Location", "View Global Market") { openBrowse("", "", "") }
        Spacer(Modifier.height(10.dp))
        LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keys are derived from the city values, and lazy keys must be unique, so a repeated
            // city or a city named "more" would clash.
            items(
                count = CITIES.size,
                key = ListItemKey({ it }, CITIES),
                contentType = ListItemContentType({ null }, CITIES),
                itemContent = { CityItemContent(CITIES, cityCover, cityCount, openBrowse)(this, it) }
            )
            // Added after all the cities, so it is always the rail's last tile.
            item(key = "more") { BrowseCardItem(openBrowse)(this) }
        }
        Spacer(Modifier.height(20.dp)); Heading("Powerful Real Estate Tools", "") {}; Spacer(Modifier.height(10.dp)) }

}
}
