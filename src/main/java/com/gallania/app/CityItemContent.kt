/*
 * Shows the city at index as a CityCard. Its cover and count come from snapshot maps, so changes
 * to those maps recompose the card.
 */
package com.gallania.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class CityItemContent(
    private val items: List<String>,
    private val cityCover: SnapshotStateMap<String, String>,
    private val cityCount: SnapshotStateMap<String, Int>,
    private val openBrowse: (String, String, String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val it = items[index]
        // Missing map entries fall back to an empty cover and a count of 0.
        CityCard(it, cityCover[it].orEmpty(), cityCount[it] ?: 0) { openBrowse("", "", it) }
    }
}
