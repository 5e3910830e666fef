/*
 * Dispatches a ChannelData to ChannelUtil by matching the event_key string in its JSON against
 * each EventType's eventType.
 */
package com.mibelix.channel

import com.mibelix.commanlib.ChannelData
import com.mibelix.commanlib.EVENT_KEY
import com.mibelix.commanlib.EventType
import com.mibelix.toutiao.ChannelUtil

object ChannelEvent {

    /**
     * Last dot-separated segment of the literal, so "toutiao".
     */
    val CHANNEL_NAME = "com.mibelix.toutiao".split(".").lastOrNull()

    fun onEvent(channelData: ChannelData) {
        // A missing key yields "", which, like INIT_IN_APP and ACTIVE, matches no branch, so the
        // event is ignored.
        val eventType = channelData.data.optString(EVENT_KEY, "")

        when (eventType) {
            // Events that need a Context do nothing when it is null.
            EventType.INIT_IN_ACTIVITY.eventType -> channelData.context?.also {
                ChannelUtil.init(it)
            }
            EventType.ON_RESUME.eventType -> channelData.context?.also {
                ChannelUtil.onResume(it)
            }
            EventType.ON_PAUSE.eventType -> channelData.context?.also {
                ChannelUtil.onPause(it)
            }
            EventType.ON_REGISTER.eventType -> ChannelUtil.onRegister()
            EventType.ON_PURCHASE.eventType -> {
                channelData.data.optString(EventType.ON_PURCHASE.eventType, "").also {
                    // The amount is read under the "on_purchase" key: "6" becomes 6.0f, while ""
                    // or non-numeric text skips the call.
                    it.toFloatOrNull()?.also { price ->
                        ChannelUtil.onPay("", "", "", 1, "", "CNY", true, price)
                    }
                }
            }
        }
    }

}
