/*
 * Maps a list index to the content type of that index's string.
 */
package com.gallania.app

class ChatItemContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
