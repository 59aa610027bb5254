/*
 * Shows a conversation's category as a small single-line badge, with text from CATEGORY_LABEL and
 * colour from badgeFg.
 */
package com.gallania.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.padding

@Composable
private fun ConvoCategoryBadge(c: Convo) {
    // Categories missing from CATEGORY_LABEL read "Buyer" but keep their own badgeFg colour.
    Text(
        CATEGORY_LABEL[c.category] ?: "Buyer",
        color = badgeFg(c.category),
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        maxLines = 1,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
    )
}
