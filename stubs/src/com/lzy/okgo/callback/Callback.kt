/* Stand-in for OkGo's callback base class (see OkGo.kt); both results arrive on the main thread. */
package com.lzy.okgo.callback

import android.util.Log
import com.lzy.okgo.model.Response

/**
 * Unlike OkGo, no onStart or onFinish is called.
 */
abstract class Callback<T> {
    /** Runs on OkHttp's worker thread; an exception here reaches onError. */
    abstract fun convertResponse(response: okhttp3.Response): T

    abstract fun onSuccess(response: Response<T>)

    open fun onError(response: Response<T>) {
        Log.e("OkGo", "request failed", response.exception)
    }
}
