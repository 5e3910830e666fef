@file:JvmName("ChannelDataKt")

package com.mibelix.commanlib

/**
 * Key written by the ChannelData builders and read by ChannelEvent.onEvent; both sides must use
 * it.
 */
const val EVENT_KEY = "event_key"
