/*
 * Supplies a shared key function that returns null for any item given.
 */
package com.gallania.app

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
