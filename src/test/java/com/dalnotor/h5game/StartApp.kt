/*
 * A walk-through that asserts nothing. It launches the manifest's launcher activity, grants the
 * two permissions the splash asks for, and lets the splash timer run. It then builds the next
 * activity from the intent the splash started, drives the page's progress to 100, and finally
 * gives the background HTTP calls time to finish. After each step it prints the visible image, the
 * WebView's URL and any dialog's texts.
 */
package com.dalnotor.h5game

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dalnotor.h5game.ui.SplashActivity
import com.dalnotor.h5game.ui.WebActivity
import com.dalnotor.h5gameupdate.R
import com.github.lzyzsd.jsbridge.BridgeWebView
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * The README's start command: runs the app in its host here, Robolectric, as a user starts it, and
 * prints what is on screen at each step. Not part of the tests (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        println("== App created: ${app.javaClass.name}")
        // The launcher is looked up from the manifest rather than named, so the walk-through
        // follows any change of launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val splash = Robolectric.buildActivity(launcher, launch).setup().get()
        show("launcher started", splash)
        // The splash asked for its permissions during setup; its request code and permission names
        // are replayed below.
        val asked = shadowOf(splash).lastRequestedPermission
        println("== permissions asked: ${asked.requestedPermissions.joinToString()}; the user taps allow")
        // Granting in the shadow first makes later permission checks agree with the granted
        // results passed on the next line.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        // 2.5 s covers the splash delay; the splash tests show the game opens at 2.5 s but not at
        // 2.4 s.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS)
        println("== 2.5 s later: splash finishing = ${splash.isFinishing}")
        // Robolectric does not start the next activity by itself, so the intent the splash started
        // is taken from the application's shadow and built by hand.
        val next = shadowOf(app).nextStartedActivity
        println("== next activity: ${next.component!!.className}")
        val web = Robolectric.buildActivity(WebActivity::class.java, next).setup().get()
        show("game screen", web)
        val webView = web.findViewById<BridgeWebView>(R.id.webView)
        // Progress below 100 shows the loading dialog, and 100 hides it, so the two prints differ.
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 60)
        show("the page loads, 60%", web)
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 100)
        show("the page is loaded", web)
        // Gives about 3 s of real time, idling the main looper every 100 ms so that HTTP answers
        // from other threads are delivered before the final print.
        repeat(30) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
        println("== channel active from server: ${App.sp.channelActiveFromServer}; device info: ${App.sp.getDeviceInfo()}")
    }

    private fun show(step: String, activity: Activity) {
        println("== $step: ${activity.javaClass.name}")
        // The splash and the game screen use different image ids. findViewById returns null when
        // the id is missing, and the let then skips the print.
        activity.findViewById<ImageView>(if (activity is SplashActivity) R.id.iv_splash else R.id.iv_placeholder)?.let {
            println("   image: ${activity.resources.getResourceEntryName(shadowOf(it.drawable).createdFromResId)}")
        }
        activity.findViewById<BridgeWebView>(R.id.webView)?.let { println("   WebView loaded: ${shadowOf(it).lastLoadedUrl}") }
        // Only a dialog that is still showing gets printed, so a dismissed loading dialog does
        // not.
        ShadowDialog.getLatestDialog()?.takeIf(Dialog::isShowing)?.let { println("   dialog: ${texts(it.window!!.decorView)}") }
    }

    /**
     * Collects non-empty TextView texts depth-first; buttons are TextViews, so their labels are
     * listed too.
     */
    private fun texts(view: View): List<CharSequence> = when (view) {
        is TextView -> listOf(view.text).filter { it.isNotEmpty() }
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
