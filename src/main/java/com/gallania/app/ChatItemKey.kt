/*
 * Maps a list index to the key derived from the string there.
 */
package com.gallania.app

class ChatItemKey(
    private val key: (String) -> Any,
    private val items: List<String>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
