/*
 * An immutable route summary in which steps default to empty and saved defaults to false.
 */
package com.gallania.app

internal class RouteInfo(
    val meters: Double,
    val seconds: Double,
    val via: String,
    val coords: String,
    val steps: List<String> = emptyList(),
    val saved: Boolean = false
)
