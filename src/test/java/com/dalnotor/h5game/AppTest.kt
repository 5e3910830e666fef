/*
 * Robolectric tests of what app start sets up, each checked through its effects: the OkGo
 * interceptor order, the device-id holder, the saved and uploaded device info, the channel gate,
 * and the error path of HTTP replies. Answers arrive from OkHttp threads and are delivered through
 * the main looper, so each check waits with awaitMain.
 */
package com.dalnotor.h5game

import com.dalnotor.h5game.http.HandleErrorInterceptor
import com.dalnotor.h5game.http.JsonCallback
import com.dalnotor.h5game.http.LzyResponse
import com.dalnotor.h5game.ui.WebActivity
import com.lzy.okgo.OkGo
import com.lzy.okgo.interceptor.HttpLoggingInterceptor
import com.lzy.okgo.model.Response
import java.io.File
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** What the App does at start, against the game-server stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppTest : AppTestBase() {
    @Test
    fun startSetsUpHttpAndGetsDeviceIds() {
        val interceptors = OkGo.getInstance().client.interceptors
        // The status check wraps the logger, so a failing reply is still logged before it becomes
        // an exception, and httpAnswers relies on that log.
        assertTrue(interceptors[0] is HandleErrorInterceptor)
        assertTrue(interceptors[1] is HttpLoggingInterceptor)
        // A non-null oaid shows that the device-id callback had arrived before the test body ran.
        assertNotNull(App.androidQ?.oaid)
    }

    @Test
    fun deviceInfoIsKeptAndUploaded() {
        val info = JSONObject(App.sp.getDeviceInfo())
        // "robolectric" is the device model that Robolectric's Build reports.
        assertEquals("robolectric", info.getString("model"))
        assertEquals("com.dalnotor.h5gameupdate", info.getString("package_name"))
        assertEquals("1.0.0", info.getString("version_name"))
        assertEquals("toutiao", info.getString("channel"))
        // A matching vaid shows that the holder's ids were copied into the saved info.
        assertEquals(App.androidQ!!.vaid, info.getString("vaid"))
        val uploads = File("target/standin/device_uploads.txt")
        // The server appends one JSON line per upload to this file; the test waits until some line
        // carries this oaid.
        awaitMain("the upload") { uploads.exists() && uploads.readLines().any { JSONObject(it).optString("oaid") == info.getString("oaid") } }
    }

    @Test
    fun channelStateFromServerGatesInitInActivity() {
        // The test waits for the server's true first, so that the late reply cannot overwrite the
        // false set on the next line.
        awaitMain("the channel state") { App.sp.channelActiveFromServer }
        App.sp.channelActiveFromServer = false
        Robolectric.buildActivity(WebActivity::class.java).setup()
        // With the flag false, setting up the activity makes no SDK call at all.
        assertTrue(sdkCalls().isEmpty())
        App.sp.channelActiveFromServer = true
        Robolectric.buildActivity(WebActivity::class.java).setup()
        // With the flag true, the first SDK call is a start naming the package and the channel.
        assertTrue(sdkCalls()[0].startsWith("start com.dalnotor.h5gameupdate channel=toutiao"))
    }

    @Test
    fun httpErrorStatusReachesOnErrorOnly() {
        var result: String? = null
        // The server answers 404 for a path it does not know.
        OkGo.get<LzyResponse<Any>>("https://api.game-host.example/v1/missing")
            .execute(object : JsonCallback<LzyResponse<Any>>() {
                override fun onSuccess(response: Response<LzyResponse<Any>>) {
                    result = "success"
                }

                override fun onError(response: Response<LzyResponse<Any>>) {
                    result = response.exception?.message
                }
            })
        awaitMain("the answer") { result != null }
        // The message comes from HandleErrorInterceptor, which shows that onError got the failure
        // and onSuccess never ran.
        assertTrue(result!!.startsWith("HTTP 404"))
    }
}
