/*
 * Turns a per-item key function into an index lookup. Indices outside items throw.
 */
package com.gallania.app

class ItemKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
