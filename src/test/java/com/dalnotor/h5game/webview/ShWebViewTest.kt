/*
 * Tests of the game activity and of each bridge handler, called through pageCall the way the page
 * calls it; a fresh activity is built before every test. Tests that need channel reports first
 * wait for the server's active flag and then cycle the activity, so that its restart starts the
 * SDK. Effects of HTTP and the SDK are read from log lines with awaitMain, because answers arrive
 * off the main thread.
 */
package com.dalnotor.h5game.webview

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.JsResult
import android.widget.ImageView
import com.dalnotor.h5game.App
import com.dalnotor.h5game.AppTestBase
import com.dalnotor.h5game.awaitMain
import com.dalnotor.h5game.httpAnswers
import com.dalnotor.h5game.markPaid
import com.dalnotor.h5game.pageCall
import com.dalnotor.h5game.sdkCalls
import com.dalnotor.h5game.ui.WebActivity
import com.dalnotor.h5game.util.getAccountList
import com.dalnotor.h5gameupdate.R
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.sh.loadingdialog.LoadingDialog
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** The game screen and the page's bridge calls, as the page makes them. */
@RunWith(RobolectricTestRunner::class)
class ShWebViewTest : AppTestBase() {
    /**
     * The URL the activity loads first, and loads again while the page has not yet initialized.
     */
    private val gameUrl = "https://h5.game-host.example/#/tlplay"
    private lateinit var controller: ActivityController<WebActivity>
    private lateinit var activity: WebActivity
    private lateinit var webView: BridgeWebView

    @Before
    fun open() {
        controller = Robolectric.buildActivity(WebActivity::class.java).setup()
        activity = controller.get()
        webView = activity.findViewById(R.id.webView)
    }

    /** Starts the activity again once the server's channel state is in, so the channel reports. */
    private fun startReporting() {
        awaitMain("the channel state") { App.sp.channelActiveFromServer }
        // Pause and stop, then start and resume, run the lifecycle hooks again so the channel
        // starts.
        controller.pause().stop().start().resume()
    }

    @Test
    fun gameScreenLoadsTheGameAndReloadsUntilThePageInitializes() {
        assertEquals(gameUrl, shadowOf(webView).lastLoadedUrl)
        val placeholder = activity.findViewById<ImageView>(R.id.iv_placeholder).drawable
        assertEquals(com.mibelix.tianluan.R.mipmap.splash_bg_portrait, shadowOf(placeholder).createdFromResId)
        // The window keeps the screen on while the game runs.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        val content = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        // The keyboard workaround has already run once: with no keyboard, the content gets the
        // full root height.
        assertEquals(content.rootView.height, content.layoutParams.height)
        // Gaining focus applies the immersive flags.
        activity.onWindowFocusChanged(true)
        @Suppress("DEPRECATION")
        assertTrue(activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION != 0)

        // Progress below 100 shows a LoadingDialog, and 100 dismisses it.
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 40)
        val loading = ShadowDialog.getLatestDialog() as LoadingDialog
        assertTrue(loading.isShowing)
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 100)
        assertFalse(loading.isShowing)

        webView.pageCall("getCopyText")
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        // getCopyText answered by loading a javascript: URL, so finding the game URL last again
        // after 10 s shows that the page was reloaded for not having initialized.
        assertEquals(gameUrl, shadowOf(webView).lastLoadedUrl)
        webView.pageCall("InitializeInfo")
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        // After InitializeInfo, 5 s pass without a reload, so its answer is still the last load.
        assertTrue(shadowOf(webView).lastLoadedUrl.startsWith("javascript:"))
    }

    @Test
    fun lifecycleEventsReachTheChannel() {
        startReporting()
        controller.pause()
        // drop(1) skips the start call; the restart's resume and this pause follow, each naming
        // the activity.
        assertEquals(listOf("resume WebActivity", "pause WebActivity"), sdkCalls().drop(1))
    }

    @Test
    fun initializeInfoAnswersTheHeaderAndSavedAccounts() {
        // The device info contains non-ASCII text so that the escape shows up in the answer.
        App.sp.setDeviceInfo("""{"model":"小米"}""")
        val answer = JSONObject(webView.pageCall("InitializeInfo")!!)
        assertEquals("""{"model":"\u5c0f\u7c73"}""", answer.getString("Header"))
        // With no accounts saved, the page gets an empty array, even though getAccountList returns
        // null.
        assertEquals("[]", answer.getString("accountList"))
    }

    @Test
    fun setAccountSavesTheGuestAccounts() {
        // Before any save, the account list reads as null.
        assertNull(getAccountList(activity))
        webView.pageCall("setAccount", """{"username":"g1","password":"p1"}""")
        webView.pageCall("setAccount", """{"username":"g2","password":"p2"}""")
        // Saving g1 again replaces its password and moves it behind g2.
        webView.pageCall("setAccount", """{"username":"g1","password":"p3"}""")
        assertEquals("""[{"username":"g2","password":"p2"},{"username":"g1","password":"p3"}]""",
            JSONObject(webView.pageCall("InitializeInfo")!!).getString("accountList"))
    }

    @Test
    fun takeSnapShotShowsTheAccountAndSavesItsPicture() {
        webView.pageCall("takeSnapShot", """{"username":"g1","password":"p1"}""")
        // The dialog shows the account's username and password.
        val message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        assertTrue(message.startsWith("亲爱的玩家，您的游客账号为：g1，密码为p1"))
        // The looper is idled 500 ms so the posted capture and save can run.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        @Suppress("DEPRECATION")
        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles()!!
        // Exactly one non-empty PNG is saved: the picture of the dialog.
        assertTrue(pictures.single().name.endsWith(".png") && pictures.single().length() > 0)
    }

    @Test
    fun getCopyTextAnswersTheClipboard() {
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // An empty clipboard answers with an empty text, not null.
        assertEquals("""{"text":""}""", webView.pageCall("getCopyText"))
        clipboard.setPrimaryClip(ClipData.newPlainText("code", "礼包码 A1"))
        assertEquals("""{"text":"礼包码 A1"}""", webView.pageCall("getCopyText"))
    }

    @Test
    fun makeSafeSignsThePageParams() {
        // The data covers a number, an empty string and a nested object.
        val data = """{"order":"A1","amount":6,"note":"","extend_data":{"x":1}}"""
        val answer = JSONObject(webView.pageCall("makeSafe", data)!!)
        // The expected sign pins the key order, the formatting of each value and the sign key
        // together.
        assertEquals("bca820063eeefed1fe22b8df86321559", answer.getString("sign"))
        // amount comes back as the string "6", not the number 6, because get returns whatever type
        // is stored.
        assertEquals("6", answer.get("amount"))
        // The nested object comes back as an object, not as text.
        assertEquals(1, answer.getJSONObject("extend_data").getInt("x"))
        // makeSafeAgain returns the same answer text for the same data.
        assertEquals(answer.toString(), webView.pageCall("makeSafeAgain", data))
        val changed = JSONObject(webView.pageCall("makeSafe", data.replace("A1", "A2"))!!)
        // Changing only the order value changes the sign.
        assertNotEquals(answer.getString("sign"), changed.getString("sign"))
    }

    @Test
    fun enrollReportSendsTheRegisterEvent() {
        startReporting()
        webView.pageCall("enrollReport")
        // The register event goes out with the guest method and success set to true.
        assertEquals("register method=guest success=true", sdkCalls().last())
    }

    @Test
    fun paymentAppUrlOpensTheAppAndReportsThePurchaseOnce() {
        startReporting()
        val orderNo = "order-${System.nanoTime()}"
        // The page names the order it is about to pay for.
        webView.pageCall("takeTransaction", orderNo)
        val client = shadowOf(webView).webViewClient
        // An https cashier page stays in the WebView and launches nothing.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://pay.game-host.example/cashier"))
        // A payment app's scheme is consumed and opens that app with an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(webView, "weixin://wap/pay?prepayid=1"))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("weixin://wap/pay?prepayid=1", opened.dataString)

        // The first poll's answer arrives while the order is still unpaid, so no purchase event
        // exists yet.
        awaitMain("the first poll") { httpAnswers("order/sdk/report") == 1 }
        assertTrue(sdkCalls().none { it.startsWith("purchase") })
        // The order is marked paid at 6.01.
        markPaid(orderNo, "6.01")
        // 15 s of looper time brings the next poll, which finds the order paid.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS)
        awaitMain("the purchase") { sdkCalls().any { it.startsWith("purchase") } }
        // Another 30 s, a short real wait and a final idle leave room for any further poll.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        Thread.sleep(500)
        ShadowLooper.idleMainLooper()
        // Exactly two polls happen, the unpaid one and the paid one; polling stops once the server
        // reports the payment.
        assertEquals(2, httpAnswers("order/sdk/report"))
        // There is exactly one purchase event. Its amount is 601.0 for 6.01 paid, 100 times the
        // money; its currency is CNY, and its type, name, id and channel are empty.
        assertEquals(listOf("purchase type= name= id= number=1 channel= currency=CNY success=true amount=601.0"),
            sdkCalls().filter { it.startsWith("purchase") })
    }

    @Test
    fun loginAlertsAndNewWindowsAreHandledQuietly() {
        // loginSuccessful gives the page no answer.
        assertNull(webView.pageCall("loginSuccessful", """{"username":"g1"}"""))
        val chrome = shadowOf(webView).webChromeClient
        val result = JsResult {}
        // An alert like this sound-decode error is confirmed on the page's behalf and reported as
        // handled.
        assertTrue(chrome.onJsAlert(webView, gameUrl, "sound decode error: 1.mp3", result))
        assertTrue(result.result)
        // Any other alert returns false, which leaves it to the WebView's default handling.
        assertFalse(chrome.onJsAlert(webView, gameUrl, "hello", JsResult {}))
        // Requests to open a new window are reported as handled by the client.
        assertTrue(chrome.onCreateWindow(webView, false, true, null))
    }
}
