/* Stand-in for JsBridge's WebViewClient (see BridgeWebView.kt): routes the page's calls to the handlers. */
package com.github.lzyzsd.jsbridge

import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Unlike JsBridge, which injects its WebViewJavascriptBridge.js asset, this stub injects a small
 * window.JsBridge that only lets pages call native handlers.
 */
open class BridgeWebViewClient(private val webView: BridgeWebView) : WebViewClient() {
    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        if (!url.startsWith(SCHEME)) return false
        webView.dispatch(Uri.parse(url))
        return true
    }

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        view.loadUrl("javascript:$PAGE_SIDE")
    }

    private companion object {
        const val SCHEME = "jsbridge://"
        const val PAGE_SIDE = "window.JsBridge = window.JsBridge || {n: 0, callbacks: {}," +
            "callHandler: function (name, data, callback) { var id = 'cb' + (++this.n); this.callbacks[id] = callback;" +
            "var f = document.createElement('iframe'); f.style.display = 'none';" +
            "f.src = '" + SCHEME + "call?handler=' + encodeURIComponent(name) + '&callbackId=' + id + '&data=' + encodeURIComponent(data || '');" +
            "document.documentElement.appendChild(f); setTimeout(function () { f.remove(); }, 0); }," +
            "_answer: function (id, data) { var c = this.callbacks[id]; delete this.callbacks[id]; if (c) c(data); }};"
    }
}
