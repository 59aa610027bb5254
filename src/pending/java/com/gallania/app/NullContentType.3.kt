package com.gallania.app

// Default content type for list items: none.
object NullContentType : (Any?) -> Any? {
    /**
     * Every item reports null, so all items count as one type.
     */
    override fun invoke(it: Any?): Any? = null
}
