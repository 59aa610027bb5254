/*
 * Draws the heading block of a draft list inside a lazy list item. It shows a title naming the
 * current tab with its count, a See All/Show less toggle, a row of tab chips, and optional server
 * and status notes. All state comes in as MutableState holders from the caller. Reading them here
 * makes the header recompose when they change, and clicks write straight back to them. The header
 * writes only tab and expanded, and only reads counts, serverNote and message.
 */
package com.gallania.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONObject

@Composable
fun LazyItemScope.DraftListHeader(
    published: Int,
    pendingSync: Int,
    draftCount: Int,
    tab: MutableState<String>,
    counts: MutableState<JSONObject>,
    expanded: MutableState<Boolean>,
    serverNote: MutableState<String>,
    message: MutableState<String>
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The title follows tab.value. For example, with tab "pending" and pendingSync 3 it
            // reads "Pending Sync (3)". The archived count comes from the counts JSON, where
            // optInt gives 0 if the key is absent. Any unrecognised tab value falls back to the
            // drafts label.
            val sectionLabel = when (tab.value) {
                "published" -> "Published ($published)"
                "pending" -> "Pending Sync ($pendingSync)"
                "archived" -> "Archived (${counts.value.optInt("archived")})"
                else -> "My Drafts ($draftCount)"
            }
            Text(sectionLabel, modifier = Modifier.weight(1f), color = Brand.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // Text and arrow share one click target that flips expanded, and the label below shows
            // the new value after recomposition.
            Row(
                modifier = Modifier.clickable { expanded.value = !expanded.value }.padding(horizontal = 0.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    if (expanded.value) "Show less" else "See All",
                    color = Brand.primary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Icon(
                    Icons.Filled.ArrowForward,
                    contentDescription = null,
                    modifier = Modifier.padding(start = 4.dp).size(18.dp),
                    tint = Brand.primary,
                )
            }
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The first value of each TABS entry is the key stored in tab and compared for
            // selection, and its second value is the visible label. Picking a chip also resets
            // expanded to false, so the new tab starts collapsed.
            items(TABS) { item ->
                val selected = tab.value == item.first
                Text(
                    item.second,
                    modifier = Modifier
                        .border(1.dp, if (selected) Brand.primary else Brand.rule, RoundedCornerShape(99.dp))
                        .background(if (selected) Brand.primary.copy(alpha = 0.1f) else Color.Transparent, RoundedCornerShape(99.dp))
                        .clickable { tab.value = item.first; expanded.value = false }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    color = if (selected) Brand.primary else Brand.muted,
                    fontWeight = FontWeight.Bold,
                    fontSize = 13.sp,
                )
            }
        }
        // Each note is shown only when its string is non-empty, so clearing it hides the line.
        if (serverNote.value.isNotEmpty()) Text(serverNote.value, color = Brand.muted, fontSize = 12.sp)
        if (message.value.isNotEmpty()) Text(message.value, color = Brand.primary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}
