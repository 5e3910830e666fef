/*
 * Carries an optional Context and a JSONObject whose event_key entry names an EventType. It offers
 * one factory per event kind for ChannelEvent.onEvent to dispatch on.
 */
package com.mibelix.commanlib

import android.content.Context
import org.json.JSONObject

const val EVENT_KEY = "event_key"

data class ChannelData(val context: Context?, val data: JSONObject) {

    companion object {

        fun buildInitInActivity(context: Context): ChannelData {
            return ChannelData(
                context,
                JSONObject().appendNameValuePair(EVENT_KEY, EventType.INIT_IN_ACTIVITY)
            )
        }

        fun buildInitInAppData(context: Context): ChannelData {
            return ChannelData(
                context,
                JSONObject().appendNameValuePair(EVENT_KEY, EventType.INIT_IN_APP)
            )
        }

        fun buildOnResumeData(context: Context): ChannelData {
            return ChannelData(
                context,
                JSONObject().appendNameValuePair(EVENT_KEY, EventType.ON_RESUME)
            )
        }

        fun buildOnPauseData(context: Context): ChannelData {
            return ChannelData(
                context,
                JSONObject().appendNameValuePair(EVENT_KEY, EventType.ON_PAUSE)
            )
        }

        /**
         * The amount goes under a second key named after the purchase type, where ChannelEvent
         * reads it back and parses it as a float.
         */
        fun buildOnPayData(context: Context, amount: String): ChannelData {
            return ChannelData(
                context,
                JSONObject().appendNameValuePair(EVENT_KEY, EventType.ON_PURCHASE)
                    .appendNameValuePair(EventType.ON_PURCHASE.eventType, amount)
            )
        }

        /**
         * ACTIVE and ON_REGISTER are single shared instances with no Context. ON_REGISTER needs
         * none, since onEvent calls ChannelUtil.onRegister without it.
         */
        val ACTIVE = ChannelData(
            null,
            JSONObject().appendNameValuePair(EVENT_KEY, EventType.ACTIVE)
        )
        val ON_REGISTER = ChannelData(
            null,
            JSONObject().appendNameValuePair(EVENT_KEY, EventType.ON_REGISTER)
        )
    }

}
