// Stand-in for the Tauri runtime's WebViewClient: it only keeps the URL of the page being loaded.
package com.norvomex.talk

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient

class RustWebViewClient : WebViewClient() {
  @Volatile var currentUrl: String = "about:blank"

  override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
    currentUrl = url
    super.onPageStarted(view, url, favicon)
  }
}
