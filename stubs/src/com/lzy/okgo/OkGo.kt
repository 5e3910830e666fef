/*
 * Stand-in for the OkGo HTTP library (com.lzy.okgo), which no registry reachable here serves: only
 * the members this app calls. The requests themselves are made by OkHttp.
 */
package com.lzy.okgo

import android.app.Application
import com.lzy.okgo.model.HttpHeaders
import com.lzy.okgo.request.Request
import okhttp3.OkHttpClient

class OkGo private constructor() {
    internal var client = OkHttpClient()
        private set

    /** Sent with every request; a header without a value is left out. */
    val commonHeaders = HttpHeaders()

    /**
     * The application is ignored here, whereas OkGo keeps it as its context.
     */
    fun init(app: Application) = this

    fun setOkHttpClient(okHttpClient: OkHttpClient) = apply { client = okHttpClient }

    fun addCommonHeaders(headers: HttpHeaders) = apply { commonHeaders.headersMap.putAll(headers.headersMap) }

    companion object {
        private val instance = OkGo()

        @JvmStatic
        fun getInstance() = instance

        @JvmStatic
        fun <T> post(url: String) = Request<T>("POST", url)

        @JvmStatic
        fun <T> get(url: String) = Request<T>("GET", url)
    }
}
