/*
 * Shows an empty-list placeholder. Its title and subtitle switch between loading and no-results
 * wording by reading cardsLoading, so it recomposes when loading finishes.
 */
package com.gallania.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class EmptyStateItem(
    private val cardsLoading: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(it: LazyItemScope) {
        EmptyState(
            if (cardsLoading.value) "Loading properties" else "No properties here yet",
            if (cardsLoading.value) "One moment." else "Try another filter or browse everything.",
        )
    }
}
