/*
 * Draws one selectable chip in a row of message filters and makes the chip select its own key when
 * tapped. The chip takes its key and label from items by index. The shared filter state decides
 * which chip is highlighted, and the counts map adds a badge.
 */
package com.gallania.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlin.Pair

// Single filter chip item in the messages filter row.
class FilterChipItem(
    private val items: List<Pair<String, String>>,
    private val filter: MutableState<String>,
    private val counts: Map<String, Any>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be a valid position in items, or this lookup throws
        // IndexOutOfBoundsException.
        val (key, label) = items[index]
        // A chip counts as selected only when the shared filter holds exactly its key, so
        // duplicate keys in items are highlighted together.
        val selected = filter.value == key
        val shape = RoundedCornerShape(22.dp)
        val container = if (selected) Brand.primary else Color.White
        // Selected chips have no outline, because the filled container already marks them.
        val border = if (selected) null else BorderStroke(1.dp, Brand.line)
        // A tap writes this key into the shared state, and every chip reading filter.value
        // recomposes with the new selection.
        Surface(
            onClick = { filter.value = key },
            shape = shape,
            color = container,
            border = border,
            modifier = Modifier.height(42.dp),
        ) {
            Row(
                Modifier.padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    label,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    color = if (selected) Color.White else Brand.ink,
                )

                // A missing key or a value of any other type falls back to zero, so a Long 5 or
                // the String "5" shows no badge.
                val n = (counts[key] as? Int) ?: 0
                // A zero or negative count hides the badge entirely.
                if (n > 0) {
                    Box(
                        Modifier
                            .clip(CircleShape)
                            .background(if (selected) Color.White.copy(alpha = 0.3f) else Brand.chipBg)
                            .padding(horizontal = 7.dp, vertical = 1.dp),
                    ) {
                        Text(
                            "$n",
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            color = if (selected) Color.White else Brand.ink2,
                        )
                    }
                }
            }
        }
    }
}
