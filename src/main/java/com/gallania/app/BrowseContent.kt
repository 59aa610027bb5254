/*
 * Draws the browse screen's header as a composable that callers invoke like a function. It reads
 * and writes state holders that the caller owns. The AI pill and the bell only forward taps to the
 * openWeb and openNotifications callbacks. The city pill sets cityMenu to open a dropdown, and
 * each menu item writes into city and closes the menu again. Each tab writes its segment value
 * into segment, and the tab highlight is recomputed from segment.value on every recomposition. The
 * location string is only displayed here; picking a city does not change it.
 */
package com.gallania.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Browse header: brand row with AI and notification actions, title, city filter pill
 *  and segment tabs. */
class BrowseContent(
    private val segment: MutableState<String>,
    private val openWeb: (title: String, path: String) -> Unit,
    private val openNotifications: () -> Unit,
    private val cityMenu: MutableState<Boolean>,
    private val location: String,
    private val city: MutableState<String>,
    private val cities: MutableState<List<String>>,
) {
    /* ─── Browse header (brand row, city filter, segment tabs) ──── */

    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.padding(bottom = 28.dp)) {
            Row(
                modifier =
                    Modifier
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                LsLogo(30.dp)
                // The weight(1f) makes this column take all width the row does not need, which
                // pushes the AI pill and the bell to the right edge.
                Column(modifier = Modifier.padding(start = 8.dp).weight(1f)) {
                    Text(
                        "GallaNia",
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.ExtraBold,
                        maxLines = 1,
                    )
                    // One line with an ellipsis lets the long tagline shrink inside the weighted
                    // column instead of wrapping and growing the brand row.
                    Text(
                        "World Smartest Real Estate Marketplace",
                        color = Color.White.copy(alpha = 0.75f),
                        fontSize = 8.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Tapping passes the fixed title "AI Assistant" and the path "/ai" to openWeb. The
                // transparent fill with a gold border draws it as an outlined pill.
                Surface(
                    onClick = { openWeb("AI Assistant", "/ai") },
                    shape = RoundedCornerShape(16.dp),
                    color = Color.Transparent,
                    border = BorderStroke(1.dp, Brand.gold),
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Filled.AutoAwesome, null, tint = Brand.gold, modifier = Modifier.size(14.dp))
                        // With softWrap off, the label never breaks, so the pill keeps its natural
                        // width and the weighted title column absorbs any shortage.
                        Text(
                            "AI Assistant",
                            color = Color.White,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            softWrap = false,
                            modifier = Modifier.padding(start = 5.dp),
                        )
                    }
                }
                // The callback is passed straight through, so a tap changes no header state.
                IconButton(onClick = openNotifications) {
                    Icon(Icons.Filled.NotificationsNone, null, tint = Brand.gold, modifier = Modifier.size(22.dp))
                }
            }
            Column(
                modifier =
                    Modifier
                        .padding(horizontal = 16.dp)
                        .padding(top = 4.dp),
            ) {
                Text(
                    "Browse Properties",
                    color = Color.White,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                Text(
                    "Find your perfect home, land or investment",
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 2.dp),
                )
                // City filter — white-outline location pill with a city-picker menu.
                Box(modifier = Modifier.padding(top = 10.dp)) {
                    // This only opens the menu. Closing is left to the menu items and to
                    // onDismissRequest.
                    Surface(
                        onClick = { cityMenu.value = true },
                        shape = RoundedCornerShape(20.dp),
                        color = Color.Transparent,
                        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.5f)),
                    ) { LocationChip(location) }
                    // Because it sits in the same Box as the pill, the menu anchors to the pill.
                    // Every item and the dismiss handler set cityMenu back to false, so a choice
                    // always closes the menu.
                    DropdownMenu(expanded = cityMenu.value, onDismissRequest = { cityMenu.value = false }) {
                        // A plain Text with no click handler, so it labels the list but cannot be
                        // picked.
                        Text(
                            "Cities",
                            fontSize = 11.sp,
                            fontWeight = FontWeight.ExtraBold,
                            color = BrowseHeaderColors.textMuted,
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                        )
                        // Writes an empty string into city and closes the menu. This is the only
                        // item that clears a previous choice.
                        DropdownMenuItem(
                            text = { Text("All locations", color = BrowseHeaderColors.text) },
                            onClick = {
                                city.value = ""
                                cityMenu.value = false
                            },
                        )
                        // Whenever the list is empty, this placeholder is shown instead of city
                        // items. Tapping it only closes the menu and leaves city as it was.
                        if (cities.value.isEmpty()) {
                            DropdownMenuItem(
                                text = { Text("Loading cities…", color = BrowseHeaderColors.textMuted) },
                                onClick = { cityMenu.value = false },
                            )
                        } else {
                            // Adds one item per entry, in list order. Duplicate names show as
                            // separate items that write the same string.
                            cities.value.forEach { c ->
                                DropdownMenuItem(
                                    text = { Text(c, color = BrowseHeaderColors.text) },
                                    onClick = {
                                        city.value = c
                                        cityMenu.value = false
                                    },
                                )
                            }
                        }
                    }
                }
            }

            // Segment tabs.
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.padding(top = 12.dp),
            ) {
                // Builds tabs by index, and each SEGMENTS entry splits into the label shown and
                // the value written to segment.
                items(SEGMENTS.size) { i ->
                    val (label, value) = SEGMENTS[i]
                    // Selection compares values, not labels. If segment holds a value that matches
                    // no entry, no tab is highlighted, and entries that share a value highlight
                    // together.
                    val sel = segment.value == value
                    // Both states keep a 1dp border: transparent when selected, the border colour
                    // otherwise. Because of that, a tab keeps the same size when it switches
                    // state.
                    Surface(
                        onClick = { segment.value = value },
                        shape = RoundedCornerShape(8.dp),
                        color = if (sel) Brand.navy else Color.Transparent,
                        border = BorderStroke(1.dp, if (sel) Color.Transparent else BrowseHeaderColors.border),
                    ) {
                        // Gold text on the navy fill marks the selected tab; unselected tabs use
                        // the secondary text colour on a transparent fill.
                        Text(
                            label,
                            color = if (sel) Brand.gold else BrowseHeaderColors.textSecondary,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.ExtraBold,
                            maxLines = 1,
                            softWrap = false,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        )
                    }
                }
            }
        }
    }
}
