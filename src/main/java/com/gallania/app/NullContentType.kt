/*
 * A content-type function that ignores its item and always returns null.
 */
package com.gallania.app

class NullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?) = null
}
