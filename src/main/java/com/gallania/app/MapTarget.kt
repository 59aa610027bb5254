/*
 * A map place whose pin is null when a coordinate is missing or both are zero.
 */
package com.gallania.app

class MapTarget(
  val title: String,
  val address: String,
  val area: String,
  val cover: String,
  val lat: Double?,
  val lng: Double?,
) { val pin: Pair<Double, Double>?
  get() = if (lat != null && lng != null && (lat != 0.0 || lng != 0.0)) lat to lng else null
}
