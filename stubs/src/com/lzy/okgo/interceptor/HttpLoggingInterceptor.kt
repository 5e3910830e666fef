/*
 * Stand-in for OkGo's logging interceptor (see OkGo.kt): OkHttp's logging interceptor, writing to
 * the Android log under the given tag at the priority of the colour level.
 */
package com.lzy.okgo.interceptor

import android.util.Log
import okhttp3.Interceptor

class HttpLoggingInterceptor(private val tag: String) : Interceptor {
    enum class Level { NONE, BASIC, HEADERS, BODY }

    private var priority = Log.DEBUG
    private val delegate = okhttp3.logging.HttpLoggingInterceptor { Log.println(priority, tag, it) }

    fun setPrintLevel(level: Level) {
        delegate.level = okhttp3.logging.HttpLoggingInterceptor.Level.valueOf(level.name)
    }

    fun setColorLevel(level: java.util.logging.Level) {
        priority = when {
            level.intValue() >= java.util.logging.Level.SEVERE.intValue() -> Log.ERROR
            level.intValue() >= java.util.logging.Level.WARNING.intValue() -> Log.WARN
            level.intValue() >= java.util.logging.Level.INFO.intValue() -> Log.INFO
            else -> Log.DEBUG
        }
    }

    override fun intercept(chain: Interceptor.Chain) = delegate.intercept(chain)
}
