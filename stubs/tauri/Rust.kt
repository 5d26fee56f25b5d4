// Stand-in for the app's Rust core (native, not to be had here): it logs each ipc message it gets,
// so a run shows the page's messages arriving.
package com.norvomex.talk

object Rust {
  @JvmStatic
  fun ipc(webViewId: Int, url: String, message: String) {
    android.util.Log.i("Rust", "ipc webview=$webViewId url=$url message=$message")
  }
}
