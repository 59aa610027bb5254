package com.gallania.app

/** Base addresses of the map's outside services: street tiles, satellite imagery, geocoding and routing. */
object MapServices {
    var tiles = "https://tile.openstreetmap.org"
    var imagery = "https://server.arcgisonline.com"
    var geocoder = "https://nominatim.openstreetmap.org"
    var routing = "https://routing.openstreetmap.de"
}
