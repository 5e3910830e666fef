/* Stand-in for OkGo's Response (see OkGo.kt): the converted body, or the exception of a failed call. */
package com.lzy.okgo.model

class Response<T>(private val body: T?, val exception: Throwable? = null) {
    @Suppress("UNCHECKED_CAST")
    fun body(): T = body as T
}
