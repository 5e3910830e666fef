/* Stand-in for OkGo's requests (see OkGo.kt): GET sends the params in the query, POST as a form. */
package com.lzy.okgo.request

import android.os.Handler
import android.os.Looper
import com.lzy.okgo.OkGo
import com.lzy.okgo.callback.Callback
import com.lzy.okgo.model.Response
import java.io.IOException
import okhttp3.Call
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Unlike OkGo, whose execute also calls the callback's onStart and onFinish, this stub calls only
 * convertResponse, then posts onSuccess or onError to the main thread.
 */
class Request<T>(private val method: String, private val url: String) {
    private val params = LinkedHashMap<String, String>()

    fun params(key: String, value: String) = apply { params[key] = value }

    fun execute(callback: Callback<T>) {
        val builder = okhttp3.Request.Builder()
        OkGo.getInstance().commonHeaders.headersMap.forEach { (key, value) -> value?.let { builder.header(key, it) } }
        if (method == "GET") {
            builder.url(url.toHttpUrl().newBuilder().apply { params.forEach { (k, v) -> addQueryParameter(k, v) } }.build())
        } else {
            builder.url(url).post(FormBody.Builder().apply { params.forEach { (k, v) -> add(k, v) } }.build())
        }
        val main = Handler(Looper.getMainLooper())
        OkGo.getInstance().client.newCall(builder.build()).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                main.post { callback.onError(Response(null, e)) }
            }

            override fun onResponse(call: Call, response: okhttp3.Response) {
                val result: Response<T> = try {
                    response.use { Response(callback.convertResponse(it)) }
                } catch (e: Exception) {
                    Response(null, e)
                }
                main.post { if (result.exception == null) callback.onSuccess(result) else callback.onError(result) }
            }
        })
    }
}
