package com.gallania.app

// Maps a list index to the content type of the item at that index.
class ContentTypeAtIndex(
    private val contentType: (Pair<String, String>) -> Any?,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any? {
    /**
     * Index must lie within items; equal types let items share compositions.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
