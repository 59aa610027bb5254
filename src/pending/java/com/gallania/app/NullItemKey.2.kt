package com.gallania.app

/**
 * Gives every item a null key, so lazy lists fall back to their default index-based key.
 */
private class NullItemKey : Function1<Any, Nothing?> {
    override operator fun invoke(it: Any): Nothing? = null
}
