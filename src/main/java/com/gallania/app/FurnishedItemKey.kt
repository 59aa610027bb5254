/*
 * Turns a list index into the String items[i] and returns key for it.
 */
package com.gallania.app

class FurnishedItemKey(private val key: (String) -> Any?, private val items: List<String>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return key(items[i])
    }
}
