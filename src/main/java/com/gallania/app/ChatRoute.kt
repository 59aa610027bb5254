package com.gallania.app

/**
 * A Screen carrying an integer id; equality and hashing compare only that id.
 */
data class ChatRoute(val id: Int) : Screen
