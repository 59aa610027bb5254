/*
 * Fills the city dropdown with a first entry that empties the city filter, then one entry per
 * listed city that sets the city and closes the menu.
 */
package com.gallania.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight

@Composable
fun ColumnScope.CityDropdownContent(
    city: MutableState<String>,
    cityMenu: MutableState<Boolean>,
    cities: MutableState<List<String>>
) {
    // First entry clears the city filter
    DropdownMenuItem(
        text = { BrowseCityMenuTitle(city) },
        onClick = remember { { city.value = ""; cityMenu.value = false } }
    )
    // Entries follow the list read at composition; a city shows bold only on an exact string
    // match, so an empty filter matches none unless the list holds an empty name.
    for (c in cities.value) {
        // Each click lambda is remembered keyed by its city name, so it is rebuilt when that name
        // changes.
        DropdownMenuItem(
            text = {
                val selected = city.value == c
                Text(
                    c,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                )
            },
            onClick = remember(c) {
                { city.value = c; cityMenu.value = false }
            }
        )
    }
}
