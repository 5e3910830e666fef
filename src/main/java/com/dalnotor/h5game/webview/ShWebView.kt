/*
 * Binds a BridgeWebView to a game page by configuring its settings, installing a page client and a
 * chrome client, and registering the named bridge handlers the page calls, then loading the URL
 * behind a splash placeholder. Handlers and clients are all set up before loadUrl, so they exist
 * on the first load. The handlers share state: isInitialized, set by the InitializeInfo handshake,
 * drives a delayed reload loop, while registerResult and loginResult hold credentials parsed from
 * the page. Builder collects the view, the URL and an optional placeholder before construction.
 */
package com.dalnotor.h5game.webview

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.os.CountDownTimer
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ImageView
import com.mibelix.channel.ChannelEvent
import com.mibelix.commanlib.ChannelData
import com.mibelix.commanlib.EVENT_KEY
import com.mibelix.commanlib.EventType
import com.mibelix.commanlib.appendNameValuePair
import com.mibelix.tianluan.R
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.dalnotor.h5game.App
import com.dalnotor.h5game.bean.ClipDataBean
import com.dalnotor.h5game.bean.LoginResult
import com.dalnotor.h5game.bean.RegisterResult
import com.mibelix.commanlib.ConfigUtils
import com.dalnotor.h5game.util.DeviceUtils
import com.dalnotor.h5game.util.ScreenShotUtil
import com.dalnotor.h5game.util.getAccountList
import com.dalnotor.h5game.util.saveAccount
import com.sh.loadingdialog.LoadingDialog
import java.util.TreeMap
import org.json.JSONObject

class ShWebView(
    private var webView: BridgeWebView,
    private var url: String,
    private val ivPlaceholder: ImageView? = null,
    private var loadingDialog: LoadingDialog? = null,
) {

    /**
     * Set only by the InitializeInfo handler and read by the delayed check and by LoopTimer to
     * decide whether to keep reloading.
     */
    private var isInitialized = false
    /**
     * Assigned only in takeSnapShot, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var registerResult: RegisterResult
    private lateinit var loginResult: LoginResult

    init {
        val context = webView.context

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true

        webView.settings.allowFileAccess = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.settings.setSupportMultipleWindows(true)

        // Kept in a local because the takeTransaction handler later passes the order number to
        // this same instance.
        val appWebViewClient = AppWebViewClient(context, webView)
        webView.webViewClient = appWebViewClient

        // Handshake reply carrying the device header and saved accounts. A missing list is sent as
        // the string "[]" so the page always receives a parseable array. Setting isInitialized
        // here stops any pending or running reload loop.
        webView.registerHandler("InitializeInfo") { _, callBackFunction ->
            isInitialized = true
            val deviceInfo = DeviceUtils.toUnicode(App.sp.getDeviceInfo(), "UTF-8")
            val result = JsonObject()
            result.addProperty("Header", deviceInfo)
            val accountList = getAccountList(context)
            result.addProperty("accountList", if (accountList == null) "[]" else Gson().toJson(accountList))
            callBackFunction.onCallBack(result.toString())
            App.sp.setX5Initialized(true)
        }

        // Forwards a registration event to the channel SDK and sends no reply to the page.
        webView.registerHandler("enrollReport") { _, _ ->
            val data = JSONObject().appendNameValuePair(
                EVENT_KEY, EventType.ON_REGISTER.eventType
            )
            ChannelEvent.onEvent(ChannelData(context, data))
        }

        webView.registerHandler("takeSnapShot") { data, _ ->
            registerResult = Gson().fromJson(data, RegisterResult::class.java)
            val message = "亲爱的玩家，您的游客账号为：${registerResult.username}，" +
                    "密码为${registerResult.password}\n\n请妥善保存账号，账号密码截图已为您" +
                    "保存至相册。\n\n游客模式下无法保障数据安全，删除游戏、更换设备都可能导致游戏数据被清除，" +
                    "强烈建议您在个人中心绑定手机。"
            val alertDialog =
                AlertDialog.Builder(context).setTitle("温馨提示").setMessage(message)
                    .setNegativeButton("确定") { dialogInterface, _ ->
                        dialogInterface.dismiss()
                    }.show()

            // Save a screenshot of the account dialog once it is shown
            Handler().postDelayed({
                // The 500 ms delay lets the dialog lay out before capture. Any failure, including
                // a ClassCastException when the context is not an Activity, is only logged.
                try {
                    val bitmap = ScreenShotUtil.captureScreen(alertDialog)
                    ScreenShotUtil.saveImageToGallery(context as Activity, bitmap)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }, 500)
        }

        webView.registerHandler("setAccount") { data, _ ->
            val registerResult = Gson().fromJson(data, RegisterResult::class.java)
            // Gson yields null for an empty or "null" payload, so nothing is saved in that case.
            // This local shadows the registerResult field, which stays unchanged.
            registerResult?.let {
                context.saveAccount(it)
            }
        }

        webView.registerHandler("getCopyText") { _, callBackFunction ->
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clipData = clipboard.primaryClip
            // Reads only the first clip item and falls back to an empty string when the clipboard
            // is empty or holds no text.
            val text = clipData?.getItemAt(0)?.text?.toString() ?: ""
            callBackFunction.onCallBack(Gson().toJson(ClipDataBean(text)))
        }

        webView.registerHandler("loginSuccessful") { data, _ ->
            loginResult = Gson().fromJson(data, LoginResult::class.java)
        }

        if (!ConfigUtils.isTencent(context)) {
            // Registered only when the ConfigUtils channel check is false. Otherwise the page can
            // still use makeSafeAgain, which does the same signing.
            webView.registerHandler("makeSafe") { data, callBackFunction ->
                val params = TreeMap<String, String>()
                val dataJson = JSONObject(data)
                for (key in dataJson.keys()) {
                    val value = dataJson[key]
                    when {
                        "extend_data" == key -> continue
                        // Only scalar values are signed. Nested objects, arrays and
                        // JSONObject.NULL are skipped, and so are empty strings.
                        value is Float || value is Double || value is Short || value is Int || value is Long || value is String || value is CharSequence || value is Boolean -> {
                            if (!TextUtils.isEmpty(value.toString())) {
                                params[key] = value.toString()
                                // Rewrites the value in its string form (6 becomes "6"), so the
                                // reply carries exactly what was signed.
                                dataJson.putOpt(key, value.toString())
                            }
                        }
                    }
                }

                // The signature is added after the loop, so it is never part of its own input.
                val sign = DeviceUtils.encryptPaySign(context, params)
                dataJson.put("sign", sign)
                callBackFunction.onCallBack(dataJson.toString())
            }
        }

        webView.registerHandler("takeTransaction") { data, _ ->
            appWebViewClient.setOrderNo(data)
        }

        // Same signing as makeSafe, but registered regardless of the channel check.
        webView.registerHandler("makeSafeAgain") { data, callBackFunction ->
            val params = TreeMap<String, String>()
            val dataJson = JSONObject(data)
            for (key in dataJson.keys()) {
                val value = dataJson[key]
                when {
                    "extend_data" == key -> continue
                    value is Float || value is Double || value is Short || value is Int || value is Long || value is String || value is CharSequence || value is Boolean -> {
                        if (!TextUtils.isEmpty(value.toString())) {
                            params[key] = value.toString()
                            dataJson.putOpt(key, value.toString())
                        }
                    }
                }
            }

            val sign = DeviceUtils.encryptPaySign(context, params)
            dataJson.put("sign", sign)
            callBackFunction.onCallBack(dataJson.toString())
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // Created lazily once when none was supplied, which is always the case for
                // Builder-made instances.
                if (loadingDialog == null) {
                    loadingDialog = LoadingDialog(context, "")
                }
                // Skipped for a finishing Activity, so the dialog is never shown over a closing
                // window.
                if (context is Activity && !context.isFinishing) {
                    if (newProgress < 100) {
                        loadingDialog!!.show("游戏加载中")
                    } else if (newProgress == 100) {
                        loadingDialog!!.dismiss()
                    }
                }
            }

            override fun onJsAlert(
                view: WebView?, url: String?, message: String?, result: JsResult?
            ): Boolean {
                // Alerts mentioning a sound decode error are confirmed silently, and all others
                // get default handling.
                if (message != null && message.contains("sound decode error")) {
                    result?.confirm()
                    return true
                }
                return super.onJsAlert(view, url, message, result)
            }

            override fun getDefaultVideoPoster(): Bitmap {
                // A 1x1 blank bitmap replaces the default video poster.
                return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            }

            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                // Returns true but never sends resultMsg, so no child window is actually created
                // for the page's window requests.
                return true
            }
        }

        webView.loadUrl(url)

        ivPlaceholder?.visibility = View.VISIBLE

        // Picks the splash image from the requested orientation. A non-Activity context always
        // gets the portrait image.
        if (context is Activity && context.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            ivPlaceholder?.setImageResource(R.mipmap.splash_bg_land)
        } else {
            ivPlaceholder?.setImageResource(R.mipmap.splash_bg_portrait)
        }

        // Keep reloading if the page has not initialized the bridge in time
        Handler().postDelayed({
            // Ten seconds after construction, if the handshake has not arrived, LoopTimer starts
            // reloading.
            if (!isInitialized) {
                LoopTimer().start()
            }
        }, 10000)
    }


    /**
     * Ticks every 5 s for 50 s, and CountDownTimer fires its first tick at start. That gives about
     * ten reloads, stopping early once InitializeInfo sets isInitialized.
     */
    private inner class LoopTimer : CountDownTimer(50_000, 5_000) {
        override fun onTick(millisUntilFinished: Long) {
            if (isInitialized) {
                cancel()
            } else {
                webView.loadUrl(url)
            }
        }

        /**
         * Nothing happens at the end, so reloading simply stops after 50 s even without a
         * handshake.
         */
        override fun onFinish() {}
    }

    /**
     * webView and url must be set before build(), or the lateinit access throws. loadingDialog has
     * no setter, so it is always passed as null.
     */
    class Builder {
        private lateinit var webView: BridgeWebView
        private lateinit var url: String
        private var ivPlaceholder: ImageView? = null
        private var loadingDialog: LoadingDialog? = null

        fun webView(webView: BridgeWebView) = apply { this.webView = webView }

        fun url(url: String) = apply { this.url = url }

        fun addIvPlaceholder(ivPlaceholder: ImageView) =
            apply { this.ivPlaceholder = ivPlaceholder }

        fun build() = ShWebView(webView, url, ivPlaceholder, loadingDialog)
    }
}
