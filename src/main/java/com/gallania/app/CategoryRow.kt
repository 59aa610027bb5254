/*
 * Draws a horizontally scrolling row with one CategoryTile per CATS entry, in CATS order. The two
 * navigation callbacks given at construction are handed to every tile's OpenCatAction, so a tap
 * can go to either a browse screen or a web page.
 */
package com.gallania.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * The callbacks are stored but never called here; each tile gets them through its OpenCatAction.
 */
internal class CategoryRow(
    private val openBrowse: (market: String, category: String, query: String) -> Unit,
    private val openWeb: (title: String, path: String) -> Unit,
) {
    // Horizontal strip of category tiles, keyed by their label
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Labels act as item keys, so every CATS label must be unique, since Compose rejects
            // duplicate keys in one lazy list.
            items(
                count = CATS.size,
                key = { CATS[it].label },
            ) { i ->
                val cat = CATS[i]
                // Each tile's click handler is an OpenCatAction, which receives both navigation
                // callbacks.
                CategoryTile(
                    icon = cat.icon,
                    label = cat.label,
                    onClick = OpenCatAction(cat, openBrowse, openWeb),
                )
            }
        }
    }
}
