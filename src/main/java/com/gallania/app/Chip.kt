package com.gallania.app

/**
 * Private to this file, and both strings must be supplied.
 */
private class Chip(val label: String, val extra: String)
