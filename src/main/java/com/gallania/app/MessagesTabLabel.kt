/*
 * Draws one messages tab label as a row: the pair's second element followed by its count in
 * brackets, plus a red dot in one case. k picks the entry in counts, and on marks the selected
 * tab, which turns the text white instead of Brand.ink.
 */
package com.gallania.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun MessagesTabLabel(pair: Pair<String, String>, counts: Map<String, Int>, k: String, on: Boolean) {
    Row(
        modifier = Modifier
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A key missing from counts shows as (0), never as null.
        Text(
            text = "${pair.second} (${counts[k] ?: 0})",
            color = if (on) Color.White else Brand.ink,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
        // Red dot on the unread tab while it has unread items and is not selected
        if (k == "unread" && (counts["unread"] ?: 0) > 0 && !on) {
            // An 8dp circle placed 6dp after the text and filled with Brand.danger.
            Box(
                modifier = Modifier
                    .padding(start = 6.dp)
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(Brand.danger),
            )
        }
    }
}
