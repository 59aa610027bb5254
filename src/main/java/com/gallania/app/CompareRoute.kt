package com.gallania.app

/**
 * A single Screen instance with no arguments; data object gives it equality and a readable
 * toString.
 */
data object CompareRoute : Screen
