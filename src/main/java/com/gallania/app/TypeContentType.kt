/*
 * Turns a list index into the String items[i] and returns contentType for it.
 */
package com.gallania.app

class TypeContentType(private val contentType: (String) -> Any?, private val items: List<String>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
