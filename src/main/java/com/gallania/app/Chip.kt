package com.gallania.app

/**
 * Both strings must be supplied.
 */
internal class ChipOption(val label: String, val extra: String)
