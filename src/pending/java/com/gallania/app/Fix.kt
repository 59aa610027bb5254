package com.gallania.app

import kotlin.Pair

/**
 * point may be null; error is always given, even when point is set.
 */
private class Fix(val point: Pair<Double, Double>?, val error: String)
