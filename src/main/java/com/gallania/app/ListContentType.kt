/*
 * Maps a list index to the content type of that listing.
 */
package com.gallania.app

private class ListContentType(
    private val contentType: (Listing) -> Any?,
    private val items: List<Listing>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
