/*
 * Forwards each non-null string posted by page script to Rust.ipc, with the web view's id and
 * client's current URL.
 */
package com.norvomex.talk

import android.webkit.JavascriptInterface

class Ipc(
    val webView: RustWebView,
    val webViewClient: RustWebViewClient
) {
    @JavascriptInterface
    fun postMessage(message: String?) {
        // A null message is dropped without any call.
        if (message != null) {
            Rust.ipc(webView.id, webViewClient.currentUrl, message)
        }
    }
}
