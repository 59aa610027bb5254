package com.gallania.app

/**
 * A site page shown in the in-app web view under a top bar with its title.
 */
data class WebRoute(val title: String, val path: String) : Screen
