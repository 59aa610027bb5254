/*
 * Looks up items[index] and returns whatever contentType gives for it.
 */
package com.gallania.app

internal class ListItemContentTypeB(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
