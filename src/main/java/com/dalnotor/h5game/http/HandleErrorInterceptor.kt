/*
 * An OkHttp interceptor that turns any reply with a non-2xx status into an IOException, which OkGo
 * then hands to the callback's onError.
 */
package com.dalnotor.h5game.http

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/** A reply whose HTTP status is not a success fails the call, so it reaches onError, never onSuccess. */
class HandleErrorInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        if (!response.isSuccessful) {
            // The response is thrown away, so its body is closed here and its connection is given
            // back.
            response.close()
            // For an unknown path, the message starts "HTTP 404", and the test checks that prefix.
            throw IOException("HTTP ${response.code} from ${chain.request().url}")
        }
        return response
    }
}
