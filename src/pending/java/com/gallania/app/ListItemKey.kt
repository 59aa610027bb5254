package com.gallania.app

private class ListItemKey(
    private val key: (Listing) -> Any,
    private val items: List<Listing>,
) : (Int) -> Any {
    /**
     * An index outside items throws; key is applied to that listing.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
