/*
 * Key function that returns null for every item, so items get no explicit key.
 */
package com.gallania.app

object ItemsDefaultKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
