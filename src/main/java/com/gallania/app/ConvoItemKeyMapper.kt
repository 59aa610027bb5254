package com.gallania.app

// Maps a list index to the key of the conversation at that position
private fun ConvoItemKeyMapper(
    key: (Convo) -> Any?,
    convos: List<Convo>,
): (Int) -> Any? = { i: Int -> key(convos[i]) }
