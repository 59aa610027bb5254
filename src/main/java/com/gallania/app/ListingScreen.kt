package com.gallania.app

/**
 * A listing to open; the key is its id or its slug (from a link), as DetailScreen takes it.
 */
data class ListingScreen(val key: String) : Screen
