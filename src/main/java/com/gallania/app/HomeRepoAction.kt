package com.gallania.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Callback built by HomeScreen: hands its captured scope, repository and screen states to the screen's handler.
class HomeRepoAction(
    private val scope: CoroutineScope,
    private val state1: MutableState<*>,
    private val state2: MutableState<*>,
    private val repo: Repo,
    private val state3: MutableState<*>,
    private val state4: MutableState<*>,
    private val state5: MutableState<*>,
    private val state6: MutableState<*>,
    private val state7: MutableState<*>,
    private val state8: MutableState<*>,
    private val state9: MutableState<*>,
) : () -> Any? {

    override fun invoke(): Any? {
        // Arguments must follow runHomeRepoAction's parameter order, with repo between state2 and
        // state3; all states share one type, so swapping two still compiles.
        return runHomeRepoAction(scope, state1, state2, repo, state3, state4, state5, state6, state7, state8, state9)
    }
}
