package com.gallania.app

/**
 * Returns null for every item, giving all items one shared content type.
 */
internal object NullContentType : Function1<Any, Nothing?> {
    override fun invoke(item: Any): Nothing? {
        return null
    }
}
