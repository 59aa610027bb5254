package com.gallania.app

import android.content.Context

// Leaflet JS/CSS bundled in assets, read once and cached.
internal object MapAssets {
  private var css: String? = null
  private var js: String? = null

  /**
   * The first call reads the asset; later calls return the cached text.
   */
  fun js(ctx: Context): String = js ?: ctx.assets.open("leaflet/leaflet.js")
    .bufferedReader().use { it.readText() }.also { js = it }

  fun css(ctx: Context): String = css ?: ctx.assets.open("leaflet/leaflet.css")
    .bufferedReader().use { it.readText() }.also { css = it }
}
