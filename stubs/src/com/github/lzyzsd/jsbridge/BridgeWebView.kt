/*
 * Stand-in for the JsBridge library (com.github.lzyzsd.jsbridge), which no registry reachable here
 * serves. A page calls a native handler as window.JsBridge.callHandler(name, data, callback): that
 * loads jsbridge://call?handler=NAME&callbackId=ID&data=DATA, which BridgeWebViewClient intercepts;
 * the handler's answer goes back to the page through loadUrl("javascript:JsBridge._answer(ID, ANSWER)").
 */
package com.github.lzyzsd.jsbridge

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.webkit.WebView
import org.json.JSONObject

fun interface BridgeHandler {
    fun handler(data: String?, function: CallBackFunction)
}

fun interface CallBackFunction {
    fun onCallBack(data: String?)
}

class BridgeWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {
    private val handlers = HashMap<String, BridgeHandler>()

    init {
        webViewClient = BridgeWebViewClient(this)
    }

    fun registerHandler(handlerName: String, handler: BridgeHandler) {
        handlers[handlerName] = handler
    }

    internal fun dispatch(call: Uri) {
        val callbackId = JSONObject.quote(call.getQueryParameter("callbackId"))
        handlers[call.getQueryParameter("handler")]?.handler(call.getQueryParameter("data")) { answer ->
            loadUrl("javascript:JsBridge._answer($callbackId, ${JSONObject.quote(answer)})")
        }
    }
}
