/*
 * Hosts the H5 game in a BridgeWebView set up through ShWebView with a placeholder image, and
 * keeps the screen on. Lifecycle events go to ChannelEvent: an init event on each start when
 * App.sp.channelActiveFromServer is true, and resume and pause events every time. The navigation
 * bar is hidden again on each focus change.
 */
package com.dalnotor.h5game.ui

import android.graphics.Color
import android.os.Bundle
import android.view.WindowManager
import android.widget.ImageView

import com.mibelix.channel.ChannelEvent
import com.mibelix.commanlib.ChannelData
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.dalnotor.h5game.App
import com.dalnotor.h5game.util.AndroidBug5497Workround
import com.dalnotor.h5game.util.hideSystemNavigationBar
import com.dalnotor.h5game.webview.ShWebView
import com.dalnotor.h5gameupdate.R

class WebActivity: BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        initWebView()
        AndroidBug5497Workround.assistActivity(this)
    }

    override fun onStart() {
        super.onStart()
        // onStart runs each time the activity becomes visible again, so this init event can be
        // sent several times for one activity.
        if (App.sp.channelActiveFromServer) {
            ChannelEvent.onEvent(ChannelData.buildInitInActivity(this))
        }
    }

    override fun onResume() {
        super.onResume()
        ChannelEvent.onEvent(ChannelData.buildOnResumeData(this))
    }

    override fun onPause() {
        super.onPause()
        ChannelEvent.onEvent(ChannelData.buildOnPauseData(this))
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Runs on both gaining and losing focus, e.g. when the exit dialog from BaseActivity opens
        // or closes.
        hideSystemNavigationBar(window)
    }

    private fun initWebView() {
        // Transparent, so views behind the WebView show through until the page paints.
        findViewById<BridgeWebView>(R.id.webView).setBackgroundColor(Color.TRANSPARENT)
        // Must run after setContentView, since the web view and placeholder are looked up by id in
        // activity_web.
        ShWebView.Builder().webView(findViewById<BridgeWebView>(R.id.webView)).url("https://h5.game-host.example/#/tlplay").addIvPlaceholder(findViewById<ImageView>(R.id.iv_placeholder)).build()
    }
}
