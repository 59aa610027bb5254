package com.gallania.app

import android.webkit.JavascriptInterface
import android.webkit.WebView

// The JS bridge exposed to the WebView. @JavascriptInterface methods run on a
// background thread, so hop to main before touching UI state.
class MapBridge(
  private val view: WebView,
  private val onReadyCb: () -> Unit,
  private val onFailCb: () -> Unit
) {
  /**
   * view.post moves the callback onto the UI thread.
   */
  @JavascriptInterface fun onReady() { view.post { onReadyCb() } }
  @JavascriptInterface fun onFail() { view.post { onFailCb() } }
}
