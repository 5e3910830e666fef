/*
 * Puts every call into the channel's AppLog SDK behind one started flag. init draws from the
 * channel config and starts the SDK only on a yes. The lifecycle, register and purchase hooks do
 * nothing until that has happened.
 */
package com.mibelix.toutiao

import android.content.Context
import com.bytedance.applog.AppLog
import com.mibelix.channel.ChannelEvent
import com.mibelix.commanlib.ChannelConfigBean
import com.mibelix.commanlib.ConfigUtils

/** The Toutiao channel: starts the SDK when the report draw says so; until then no call reaches it. */
object ChannelUtil {
    /**
     * The tests reset this between cases. Once it is true, init never draws again.
     */
    internal var started = false

    fun init(context: Context) {
        if (!started && ConfigUtils.initUploadState(context, ConfigUtils.CHANNEL_CONFIG, ChannelConfigBean::class.java)) {
            // The application context is passed, so the SDK holds no reference to an activity.
            AppLog.start(context.applicationContext, ChannelEvent.CHANNEL_NAME)
            started = true
        }
    }

    fun onResume(context: Context) {
        if (started) AppLog.resume(context)
    }

    fun onPause(context: Context) {
        if (started) AppLog.pause(context)
    }

    fun onRegister() {
        if (started) AppLog.register("guest", true)
    }

    fun onPay(type: String, name: String, id: String, number: Int, payChannel: String, currency: String, success: Boolean, amount: Float) {
        if (started) AppLog.purchase(type, name, id, number, payChannel, currency, success, amount)
    }
}
