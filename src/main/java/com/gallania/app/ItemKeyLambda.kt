/*
 * Turns a per-item key function into one that takes a list index.
 */
package com.gallania.app

class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
