/*
 * Turns a per-item content-type function into an index lookup by applying it to items[index].
 */
package com.gallania.app

class ItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
