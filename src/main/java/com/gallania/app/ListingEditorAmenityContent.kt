/*
 * Draws one Pill per amenityList entry, shown selected when amenities also contains it.
 */
package com.gallania.app

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList

// Content lambda for the amenities FlowRow.
class ListingEditorAmenityContent(
    private val amenityList: List<String>,
    private val amenities: SnapshotStateList<String>,
) {
    @Composable
    fun FlowRowScope.Content() {
        amenityList.forEach { a ->
            val sel = a in amenities
            Pill(a, sel, {
                // Reads amenities again at click time instead of using sel, so the toggle follows
                // the list's current contents.
                if (a in amenities) amenities.remove(a) else amenities.add(a)
            })
        }
    }
}
