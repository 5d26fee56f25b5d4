// Stand-in for the Tauri Android runtime's activity (the app's host runtime, not to be had here):
// only the members MainActivity uses. It builds the WebView, registers the "ipc" bridge and loads
// the start page, as the runtime would.
package com.norvomex.talk

import android.os.Bundle
import android.webkit.WebView

abstract class TauriActivity : androidx.activity.ComponentActivity() {
  /** true면 뒤로가기가 WebView 기록을 되돌린다. */
  open val handleBackNavigation: Boolean = true

  open fun onWebViewCreate(webView: WebView) {}

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val webView = RustWebView(this)
    val client = RustWebViewClient()
    webView.webViewClient = client
    webView.settings.javaScriptEnabled = true
    webView.addJavascriptInterface(Ipc(webView, client), "ipc")
    setContentView(webView)
    if (handleBackNavigation) {
      onBackPressedDispatcher.addCallback(this, object : androidx.activity.OnBackPressedCallback(true) {
        override fun handleOnBackPressed() { if (webView.canGoBack()) webView.goBack() else finish() }
      })
    }
    onWebViewCreate(webView)
    webView.loadUrl(START_URL)
  }

  companion object {
    const val START_URL = "https://app.example/"
  }
}
