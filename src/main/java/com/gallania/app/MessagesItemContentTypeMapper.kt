/*
 * Adapts a per-row content-type function to look rows up by index.
 */
package com.gallania.app

private fun <T> MessagesItemContentTypeMapper(
    rows: List<T>,
    contentType: (T) -> Any?,
): (Int) -> Any? = { i: Int -> contentType(rows[i]) }
