/*
 * Stand-in for the Toutiao attribution SDK, an ad service that is not rebuilt here: each call the
 * app makes is written to the log under the tag "ToutiaoSdk", so a run can read what it was given.
 */
package com.bytedance.applog

import android.content.Context
import android.util.Log

object AppLog {
    const val TAG = "ToutiaoSdk"

    fun start(context: Context, channel: String?) = Log.i(TAG, "start ${context.packageName} channel=$channel")

    fun resume(context: Context) = Log.i(TAG, "resume ${context.javaClass.simpleName}")

    fun pause(context: Context) = Log.i(TAG, "pause ${context.javaClass.simpleName}")

    fun register(method: String, success: Boolean) = Log.i(TAG, "register method=$method success=$success")

    fun purchase(type: String, name: String, id: String, number: Int, payChannel: String, currency: String, success: Boolean, amount: Float) =
        Log.i(TAG, "purchase type=$type name=$name id=$id number=$number channel=$payChannel currency=$currency success=$success amount=$amount")
}
