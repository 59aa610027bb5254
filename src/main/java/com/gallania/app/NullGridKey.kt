/*
 * Key function that returns null for any grid item.
 */
package com.gallania.app

private object NullGridKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
