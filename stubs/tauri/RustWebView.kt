// Stand-in for the Tauri runtime's WebView class: a plain WebView with its own view id.
package com.norvomex.talk

import android.content.Context
import android.webkit.WebView

class RustWebView(context: Context) : WebView(context) {
  init { id = generateViewId() }
}
