/*
 * Callback that toggles one listing through toggle, using the captured coroutine scope, results
 * state and repo.
 */
package com.gallania.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ToggleListingAction(
    private val listing: Listing,
    private val scope: CoroutineScope,
    private val resultsState: MutableState<List<Listing>>,
    private val repo: Repo,
) : () -> Unit {
    /**
     * Each call forwards the same captured listing and dependencies.
     */
    override fun invoke() =
        toggle(
            scope = scope,
            resultsState = resultsState,
            repo = repo,
            l = listing,
        )
}
