package com.gallania.app

/**
 * Takes no arguments, so one shared object serves every navigation to this screen.
 */
data object WorkspaceRoute : Screen
