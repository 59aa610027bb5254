/*
 * Maps a list index to its item's content type through the given function.
 */
package com.gallania.app

class ItemsContentTypeAdapter(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
