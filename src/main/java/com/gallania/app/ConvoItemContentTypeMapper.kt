package com.gallania.app

// Maps a list index to the content type of the conversation at that position
private fun ConvoItemContentTypeMapper(
    convos: List<Convo>,
    contentType: (Convo) -> Any?,
): (Int) -> Any? = { i: Int -> contentType(convos[i]) }
