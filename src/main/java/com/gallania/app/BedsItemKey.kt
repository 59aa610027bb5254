/*
 * Turns a list index into items[i] and returns key for that item.
 */
package com.gallania.app

class BedsItemKey(private val key: (Int) -> Any?, private val items: List<Int>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return key(items[i])
    }
}
