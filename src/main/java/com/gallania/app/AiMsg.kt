package com.gallania.app

/**
 * One bubble of the assistant chat. [actions] are (label, url) chips under an answer, and
 * [suggest] are follow-up questions the user can send with a tap.
 */
data class AiMsg(
    val mine: Boolean,
    val text: String,
    val actions: List<Pair<String, String>> = emptyList(),
    val suggest: List<String> = emptyList(),
)
