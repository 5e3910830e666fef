/*
 * Shared test helpers: a base class that resets the channel's started flag, a looper pump for
 * waiting on HTTP results, readers of the SDK and HTTP log lines, a way to call a bridge handler
 * the way the page does, and a way to mark an order paid on the server.
 */
package com.dalnotor.h5game

import android.os.Looper
import com.bytedance.applog.AppLog
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.mibelix.toutiao.ChannelUtil
import java.net.URLEncoder
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.junit.Assert.*
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Tests share one Robolectric sandbox, so the channel's started state is reset before each. */
abstract class AppTestBase {
    @Before
    fun resetChannel() {
        // Without this reset, a start left over from an earlier test would show SDK calls that the
        // current test did not cause.
        ChannelUtil.started = false
    }
}

/** Runs the main looper until the condition holds; HTTP answers arrive from OkHttp's threads. */
fun awaitMain(what: String, condition: () -> Boolean) {
    // 200 rounds with a 25 ms sleep each give about 5 s before the wait fails.
    repeat(200) {
        // Idling first delivers any callback already posted, so the condition sees its effect.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(25)
    }
    fail("timed out waiting for $what")
}

/** What the Toutiao SDK stand-in was given, in order. */
fun sdkCalls(): List<String> = ShadowLog.getLogsForTag(AppLog.TAG).map { it.msg }

/** How many answers with status 200 the app got for URLs containing path. */
fun httpAnswers(path: String) = ShadowLog.getLogsForTag("HttpManagerOkGo").count { it.msg.startsWith("<-- 200") && path in it.msg }

/** Calls a bridge handler as the page does, and returns the answer the page gets, or null. */
fun BridgeWebView.pageCall(handler: String, data: String = ""): String? {
    val before = shadowOf(this).lastLoadedUrl
    // nanoTime gives each call its own callbackId, and URL-encoding lets JSON data survive the
    // query string.
    shadowOf(this).webViewClient.shouldOverrideUrlLoading(this,
        "jsbridge://call?handler=$handler&callbackId=${System.nanoTime()}&data=" + URLEncoder.encode(data, "UTF-8"))
    val after = shadowOf(this).lastLoadedUrl
    // An unchanged URL, or a load of another kind, means the handler gave no answer, as with
    // loginSuccessful.
    if (after == before || !after.startsWith("javascript:JsBridge._answer(")) return null
    // Wrapped in brackets, the _answer(...) arguments form a JSON array, and its second item is
    // the answer text.
    return JSONArray("[" + after.removePrefix("javascript:JsBridge._answer(").removeSuffix(")") + "]").getString(1)
}

/** Tells the game-server stand-in the order is paid, as the payment server would. */
fun markPaid(orderNo: String, money: String) {
    // money is sent as yuan in text form, such as "6.01".
    val body = FormBody.Builder().add("order_num", orderNo).add("money", money).build()
    // This uses a bare OkHttpClient rather than OkGo, so the call skips the app's interceptors and
    // leaves no log line for httpAnswers to count.
    OkHttpClient().newCall(Request.Builder().url("https://api.game-host.example/standin/order/paid").post(body).build())
        .execute().close()
}
