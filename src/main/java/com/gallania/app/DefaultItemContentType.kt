/*
 * Supplies a shared content-type function that returns null for every item.
 */
package com.gallania.app

object DefaultItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
