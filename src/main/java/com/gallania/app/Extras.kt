/*
 * Draws two stateless Compose bars: a full-width offline notice and a floating rounded compare
 * tray. Callers pass in every count and callback and decide when each bar is shown, and colors
 * come from Brand.
 */
package com.gallania.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Offline notice bar; mentions the number of queued changes when there are any. */
@Composable
fun OfflineBanner(modifier: Modifier = Modifier, pending: Int = 0) {
    // The caller's modifier comes first, so its placement applies outside the full width. The
    // background is set before the padding, so the ink color also fills the 16dp and 6dp insets.
    Row(
        modifier.fillMaxWidth().background(Brand.ink).padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Filled.WifiOff, null, Modifier.size(14.dp), tint = androidx.compose.ui.graphics.Color.White)
        // The two leading spaces set the gap after the icon. The suffix appears only when pending
        // is above zero: 3 adds " 3 change(s) will send…", while 0 or a negative count adds
        // nothing.
        Text("  You are offline. Showing saved results." +
            (if (pending > 0) " $pending change(s) will send when you are back online." else ""),
            color = androidx.compose.ui.graphics.Color.White, fontSize = 12.sp)
    }
}

/** Floating compare tray with a Compare action and a clear button. */
@Composable
fun CompareBar(count: Int, onOpen: () -> Unit, onClear: () -> Unit, modifier: Modifier = Modifier) {
    // The 16dp padding wraps the caller's modifier outside the Surface, so it acts as a margin
    // around the rounded shape rather than inside it.
    Surface(modifier = modifier.padding(16.dp), shape = RoundedCornerShape(28.dp),
        color = Brand.forest, shadowElevation = 8.dp) {
        Row(Modifier.padding(start = 20.dp, top = 4.dp, end = 6.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // clickable comes before padding, so the tap area includes the extra 10dp above and
            // below the label.
            Text("Compare ($count)", color = androidx.compose.ui.graphics.Color.White, fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable { onOpen() }.padding(vertical = 10.dp))
            Spacer(Modifier.width(10.dp))
            IconButton(onClick = onClear) { Text("✕", color = androidx.compose.ui.graphics.Color.White) }
        }
    }
}
