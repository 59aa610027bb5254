/*
 * Turns a per-item contentType lambda into a lookup by index over items.
 */
package com.gallania.app

private class ItemContentTypeFunction(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = contentType(items[index])
}
