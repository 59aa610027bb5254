/*
 * Ignores its argument and returns null for every value passed in.
 */
package com.gallania.app

object BedsNullKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        return null
    }
}
