/*
 * A base OkGo callback that parses the reply body with Gson into the type the subclass names, so
 * subclasses only write onSuccess and onError.
 */
package com.dalnotor.h5game.http

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.lzy.okgo.callback.Callback
import java.lang.reflect.ParameterizedType

/** Turns the reply into T with Gson; T is read from the subclass's type argument. */
abstract class JsonCallback<T> : Callback<T>() {
    override fun convertResponse(response: okhttp3.Response): T {
        // This needs a subclass with a concrete type argument: object :
        // JsonCallback<LzyResponse<Boolean>>() yields LzyResponse<Boolean>, but a raw subclass
        // fails this cast.
        val type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]
        // Gson returns null for an empty body, and that null is raised as a JsonParseException
        // instead of reaching onSuccess.
        return Gson().fromJson(response.body!!.charStream(), type) ?: throw JsonParseException("empty reply")
    }
}
