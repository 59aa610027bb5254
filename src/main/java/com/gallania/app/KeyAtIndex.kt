/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.gallania.app

class KeyAtIndex(
    private val key: (Pair<String, String>) -> Any,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
