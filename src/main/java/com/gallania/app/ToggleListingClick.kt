/*
 * Click handler that binds one listing, together with the scope, the cards state and the repo, and
 * forwards all of them to homeScreenToggle when it is invoked.
 */
package com.gallania.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ToggleListingClick(
    private val scope: CoroutineScope,
    private val cards: MutableState<List<Listing>>,
    private val repo: Repo,
    private val listing: Listing,
) : Function0<Unit> {
    override operator fun invoke() {
        homeScreenToggle(scope, cards, repo, listing)
    }
}
