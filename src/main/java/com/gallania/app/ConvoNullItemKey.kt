/*
 * A key function that ignores its argument and always returns null.
 */
package com.gallania.app

private val ConvoNullItemKey: (Any?) -> Any? = { null }
