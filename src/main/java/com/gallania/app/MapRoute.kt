/*
 * Screen destination carrying a map target and an auto flag.
 */
package com.gallania.app

data class MapRoute(val target: MapTarget, val auto: Boolean) : Screen
