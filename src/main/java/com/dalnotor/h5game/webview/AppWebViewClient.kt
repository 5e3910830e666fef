/*
 * A WebView client layered on top of the bridge's own. The page names an order through setOrderNo.
 * On the next navigation to a non-web scheme, this client launches the matching app and starts one
 * polling timer for that order. The launch uses up the order number, so this client starts at most
 * one timer per order.
 */
package com.dalnotor.h5game.webview

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.WebView
import com.dalnotor.h5game.task.ReportPurchaseEventTimer
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.github.lzyzsd.jsbridge.BridgeWebViewClient
import com.mibelix.channel.ChannelEvent

/**
 * Keeps the bridge's routing, and hands a payment app's URL (neither http(s) nor the bridge's) to
 * that app; the order the page last named is then polled until the server reports it paid.
 */
class AppWebViewClient(private val context: Context, webView: BridgeWebView) : BridgeWebViewClient(webView) {
    /**
     * Holds the order the page most recently named through setOrderNo; null means there is nothing
     * to poll.
     */
    private var orderNo: String? = null

    fun setOrderNo(orderNo: String?) {
        this.orderNo = orderNo
    }

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // The bridge's own scheme URLs are routed and consumed first.
        @Suppress("DEPRECATION")
        if (super.shouldOverrideUrlLoading(view, url)) return true
        val uri = Uri.parse(url)
        // Ordinary web pages, payment cashier pages included, keep loading inside the WebView.
        if (uri.scheme == "http" || uri.scheme == "https") return false
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            Log.e("AppWebViewClient", "no app for $url", e)
            // The URL is consumed even when no app can handle it, so the WebView never tries to
            // load an unknown scheme. orderNo stays set for a later attempt.
            return true
        }
        // The timer starts only after the app was actually launched.
        orderNo?.let { ReportPurchaseEventTimer(context, ChannelEvent.CHANNEL_NAME, it).start() }
        // Clearing the order means a second app URL for the same payment starts no second timer.
        orderNo = null
        return true
    }
}
