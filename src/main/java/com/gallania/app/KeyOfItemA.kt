/*
 * Maps a list index to the key the stored function returns for the element there.
 */
package com.gallania.app

import kotlin.jvm.internal.Lambda

class KeyOfItemA(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
