package com.gallania.app

/**
 * Click handler bound to one tool, opening its page by title and path.
 */
internal class OpenToolAction(
    private val openWeb: (title: String, path: String) -> Unit,
    private val tool: Tool,
) : () -> Unit {
    // Tool tiles open the tool's page in the web container.
    override fun invoke() {
        openWeb(tool.title, tool.path)
    }
}
