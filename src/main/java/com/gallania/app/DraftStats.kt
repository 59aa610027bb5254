/*
 * Shows the draft and published property counts as two tiles in one row of a lazy list item. A
 * click on either tile sets the caller-owned tab state to that tile's key and sets expanded to
 * true, so the change appears wherever the caller reads those two states.
 */
package com.gallania.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircleOutline
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.DraftStats(
    draftCount: Int,
    published: Int,
    tab: MutableState<String>,
    expanded: MutableState<Boolean>
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Both tiles get weight 1f, so they split the width left after the 10.dp gap in half.
        Stat(Icons.Outlined.EditNote, draftCount.twoDigits(), "Draft properties", Modifier.weight(1f)) { tab.value = "drafts"; expanded.value = true }
        Stat(Icons.Outlined.CheckCircleOutline, published.twoDigits(), "Published properties", Modifier.weight(1f)) { tab.value = "published"; expanded.value = true }
    }
}
