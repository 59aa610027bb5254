/*
 * Key function returning null for any item, whatever its value.
 */
package com.gallania.app

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
