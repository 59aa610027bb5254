/*
 * Binds a Cat and both navigation callbacks into a no-argument action; invoking it passes both
 * callbacks, unchanged, to cat.go.
 */
package com.gallania.app

internal class OpenCatAction(
    private val cat: Cat,
    private val openBrowse: (market: String, category: String, query: String) -> Unit,
    private val openWeb: (title: String, path: String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        cat.go(openBrowse, openWeb)
    }
}
