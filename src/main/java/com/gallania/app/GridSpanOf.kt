/*
 * Adapts a per-listing span function to the index-based form a lazy grid asks for.
 */
package com.gallania.app

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class GridSpanOf(
    private val span: (LazyGridItemSpanScope, Listing) -> GridItemSpan,
    private val items: List<Listing>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An index outside items throws before span runs.
     */
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span(scope, items[index])
}
