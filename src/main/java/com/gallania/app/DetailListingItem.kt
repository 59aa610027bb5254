/*
 * Renders one listing from a lazy list as a 240 dp wide ListingCard with its badge shown. Two
 * helpers look up an item's key or content type by its index.
 */
package com.gallania.app

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.DetailListingItem(i: Int, items: List<Listing>, openListing: (Listing) -> Unit) {
    val listing = items[i]
    // Keyed on openListing and listing, so the click lambda is rebuilt only when either changes.
    val onOpen = remember(openListing, listing) { { openListing(listing) } }
    val onFav = remember { {} }
    ListingCard(
        listing = listing,
        onOpen = onOpen,
        onFav = onFav,
        modifier = Modifier.width(240.dp),
        showBadge = true,
    )
}

// Default item key: no key
private fun DetailListingNullKey(o: Any?): Nothing? = null

/**
 * items[i] throws if i is out of range.
 */
private fun DetailListingKey(i: Int, items: List<Any?>, key: (Any?) -> Any?): Any? = key(items[i])

private fun DetailListingContentType(i: Int, items: List<Any?>, contentType: (Any?) -> Any?): Any? = contentType(items[i])
