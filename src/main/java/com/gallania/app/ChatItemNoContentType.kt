/*
 * A function that ignores its item and always returns null.
 */
package com.gallania.app

internal object ChatItemNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
