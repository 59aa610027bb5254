package com.gallania.app

import android.content.Context
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import java.io.ByteArrayInputStream

/**
 * Serves the Leaflet map's tile requests through [MapTiles], and reports a
 * failed main-frame load through [onFailed].
 */
internal class LeafletWebViewClient(
  private val onFailed: () -> Unit,
  private val appCtx: Context,
) : WebViewClient() {

  override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
    // Only a failed main-frame load reports failure; failed tiles and subresources are ignored.
    if (request.isForMainFrame) onFailed()
  }

  /**
   * Returning null lets the WebView load the request itself; only tile URLs with stored data are
   * answered here.
   */
  override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
    val u = request.url.toString()
    if (!MapTiles.isTile(u)) return null
    val data = MapTiles.load(appCtx, u) ?: return null
    // Satellite imagery tiles are served as JPEG, all others as PNG.
    val isJpeg = u.startsWith(MapServices.imagery)
    return WebResourceResponse(
      if (isJpeg) "image/jpeg" else "image/png",
      null,
      200,
      "OK",
      mapOf("Access-Control-Allow-Origin" to "*"),
      ByteArrayInputStream(data),
    )
  }
}
