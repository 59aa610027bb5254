package com.gallania.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The shell's tabs, in the order of their index: 0 Home, 1 Browse, 2 List, 3 Messages, 4 Account.
private val BAR_TABS = listOf(
    "Home" to Icons.Outlined.Home,
    "Browse" to Icons.Outlined.Search,
    "List" to Icons.Outlined.AddCircleOutline,
    "Messages" to Icons.Outlined.ChatBubbleOutline,
    "Account" to Icons.Outlined.AccountCircle,
)

/** The bottom tab bar; Messages carries the [unread] count when above 0. */
@Composable
fun LsBottomBar(selected: Int, unread: Int, onSelect: (Int) -> Unit) {
    NavigationBar(containerColor = Brand.Card) {
        BAR_TABS.forEachIndexed { i, (label, icon) ->
            NavigationBarItem(
                selected = i == selected,
                onClick = { onSelect(i) },
                // The bar clears the icon's semantics, so the count is also given as the tab's state.
                modifier = if (i == 3 && unread > 0) Modifier.semantics { stateDescription = "$unread unread" } else Modifier,
                icon = {
                    Box {
                        Icon(icon, null)
                        if (i == 3 && unread > 0) Box(Modifier.align(Alignment.TopEnd).offset(x = 10.dp, y = (-6).dp)) { Unread(unread) }
                    }
                },
                label = { Text(label, fontSize = 11.sp) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = Brand.Primary, selectedTextColor = Brand.Primary, indicatorColor = Brand.MintSoft,
                    unselectedIconColor = Brand.Muted, unselectedTextColor = Brand.Muted,
                ),
            )
        }
    }
}
