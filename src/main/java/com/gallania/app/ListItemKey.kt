package com.gallania.app

/**
 * Maps a list index to the key of the item at that index.
 */
internal class ListItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * An index outside items throws; key is applied to that item.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
