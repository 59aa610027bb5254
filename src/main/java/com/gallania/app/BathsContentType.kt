/*
 * Turns a list index into items[i] and returns contentType for that item.
 */
package com.gallania.app

class BathsContentType(private val contentType: (Int) -> Any?, private val items: List<Int>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
