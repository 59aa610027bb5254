/*
 * Holds one property listing and builds it from a JSON object, filling a default for every absent
 * field. The companion's from reads the payload field by field, and the computed getters turn
 * price, period and market into display text for the UI.
 */
package com.gallania.app

import org.json.JSONObject

// Domain model + JSON parsing.
class Listing(
  val id: Int,
  val title: String,
  val market: String,
  val type: String,
  val price: Double,
  val currency: String,
  val period: String,
  val bedrooms: Int?,
  val bathrooms: Int?,
  val parking: Int?,
  val size: Double,
  val sizeUnit: String,
  val area: String,
  val cover: String,
  val photos: Int,
  val verified: Boolean,
  val featured: Boolean,
  var saved: Boolean,
  val ownerName: String,
  val ownerVerified: Boolean,
  val slug: String = "",
  val lat: Double? = null,
  val lng: Double? = null,
) {
  val priceText get() = money(price, currency)
  /**
   * Only rent listings with a non-empty period get a suffix, e.g. market "rent", period "year"
   * gives "/year"; any sale gives "".
   */
  val periodText get() = if (period.isNotEmpty() && market == "rent") "/$period" else ""
  val badge get() = if (market == "rent") "For Rent" else "For Sale"

  companion object {
    fun from(o: JSONObject): Listing {
      // Without an owner object, an empty one makes ownerName and ownerVerified fall back to their
      // opt defaults.
      val owner = o.optJSONObject("owner") ?: JSONObject()
      // Price and size default to 0.0, currency to NGN, sizeUnit to sqm; lat and lng stay null
      // when the key is absent or JSON null.
      return Listing(
        id = o.optInt("id"),
        title = o.str("title"),
        market = o.str("market"),
        type = o.str("type"),
        price = o.optDouble("price", 0.0),
        currency = o.str("currency").ifEmpty { "NGN" },
        period = o.str("period"),
        bedrooms = o.intOrNull("bedrooms"),
        bathrooms = o.intOrNull("bathrooms"),
        parking = o.intOrNull("parking"),
        size = o.optDouble("size", 0.0),
        sizeUnit = o.str("size_unit").ifEmpty { "sqm" },
        area = o.str("area"),
        cover = img(o.str("cover")),
        photos = o.optInt("photos"),
        verified = o.optBoolean("verified"),
        featured = o.optBoolean("featured"),
        saved = o.optBoolean("saved"),
        ownerName = owner.str("name"),
        ownerVerified = owner.optBoolean("verified"),
        slug = o.str("slug"),
        lat = if (o.isNull("lat") || !o.has("lat")) null else o.optDouble("lat"),
        lng = if (o.isNull("lng") || !o.has("lng")) null else o.optDouble("lng")
      )
    }
  }
}
