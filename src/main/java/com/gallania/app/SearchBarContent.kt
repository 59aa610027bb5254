/*
 * Lays out the home screen's search row around one shared query state. Typing writes to that
 * state. The keyboard's search action and the filters icon both read it and call openBrowse with
 * an empty market and category. The map pill ignores the query and calls openWeb with a fixed map
 * path. SearchPlaceholderDecorator reads the same state to decide when the hint shows.
 */
package com.gallania.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Search bar row: search icon, query field, filters button and the map shortcut.
@Composable
internal fun SearchBarContent(openBrowse: (market: String, category: String, query: String) -> Unit, openWeb: (title: String, path: String) -> Unit, query: MutableState<String>) {
    // Only the text field has weight(1f), so it takes whatever width the icons and map pill leave
    // over.
    Row(modifier = Modifier.padding(start = 16.dp, end = 6.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // This icon has no click handler, so a search can start only from the keyboard action or
        // the filters icon.
        Icon(imageVector = Icons.Filled.Search, contentDescription = "Search", modifier = Modifier.size(22.dp), tint = Brand.primary)
        // BasicTextField has no placeholder of its own, so decorationBox supplies it from the
        // same query.
        BasicTextField(
            value = query.value,
            onValueChange = { query.value = it },
            modifier = Modifier.weight(1f).padding(horizontal = 10.dp),
            textStyle = TextStyle(color = Brand.ink, fontSize = 13.sp),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { openBrowse("", "", query.value) }),
            singleLine = true,
            decorationBox = { inner -> SearchPlaceholderDecorator(query, inner) },
        )
        // clickable comes before padding, so the 6dp padding lies inside the tap area, making a
        // 36dp target around the 24dp icon. The call is the same as the keyboard search, so the
        // current query is passed along.
        Icon(imageVector = Icons.Outlined.Tune, contentDescription = "Filters", modifier = Modifier.clickable { openBrowse("", "", query.value) }.padding(6.dp).size(24.dp), tint = Brand.ink)
        // A 22dp corner radius is half the 44dp height, which gives the pill fully round ends.
        Surface(onClick = { openWeb("Map", "/search?view=map") }, modifier = Modifier.padding(start = 4.dp).height(44.dp), shape = RoundedCornerShape(22.dp), color = Brand.primary) {
            MapButtonContent()
        }
    }
}
