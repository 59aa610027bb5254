package com.gallania.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Callback built by HomeScreen: hands its captured scope, repository and screen states to the screen's handler.
class HomeRepoAction(
    private val scope: CoroutineScope,
    private val cardsLoading: MutableState<*>,
    private val error: MutableState<*>,
    private val repo: Repo,
    private val name: MutableState<*>,
    private val avatar: MutableState<*>,
    private val notices: MutableState<*>,
    private val covers: MutableState<*>,
    private val counts: MutableState<*>,
    private val chip: MutableState<*>,
    private val cards: MutableState<*>,
) : () -> Any? {

    override fun invoke(): Any? {
        // Arguments must follow runHomeRepoAction's parameter order, with repo between error and
        // name; all states share one type, so swapping two still compiles.
        return runHomeRepoAction(scope, cardsLoading, error, repo, name, avatar, notices, covers, counts, chip, cards)
    }
}
