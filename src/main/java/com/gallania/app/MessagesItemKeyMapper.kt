/*
 * Adapts a per-row key function to look rows up by index.
 */
package com.gallania.app

private fun <T> MessagesItemKeyMapper(
    key: (T) -> Any?,
    rows: List<T>,
): (Int) -> Any? = { i: Int -> key(rows[i]) }
