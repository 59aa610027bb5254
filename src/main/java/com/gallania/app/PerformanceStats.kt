/*
 * Shows a pending-sync count and a total-views count as two equal tiles in one row of a lazy list
 * item. The pending tile changes the shared tab and expanded states. The views tile leaves both
 * states alone and instead passes a title and a site path to the caller's openWeb.
 */
package com.gallania.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Pending sync switches to the "pending" tab like the draft stats do. Views is formatted with
 * plain interpolation rather than twoDigits().
 */
@Composable
fun LazyItemScope.PerformanceStats(
    pendingSync: Int,
    views: Int,
    openWeb: (String, String) -> Unit,
    tab: MutableState<String>,
    expanded: MutableState<Boolean>
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        Stat(Icons.Outlined.CloudUpload, pendingSync.twoDigits(), "Pending sync", Modifier.weight(1f)) { tab.value = "pending"; expanded.value = true }
        // The string template gives the plain Int text with no padding or grouping, so 1234 shows
        // as 1234 and a negative count keeps its minus sign.
        Stat(Icons.Outlined.Visibility, "$views", "Total property views", Modifier.weight(1f), onClick = { openWeb("Property Performance", "/account/performance") })
    }
}
