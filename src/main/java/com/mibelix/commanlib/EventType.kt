/*
 * Lists the channel event kinds, each with a lowercase string used as the event_key value and, for
 * ON_PURCHASE, also as the amount key.
 */
package com.mibelix.commanlib

enum class EventType(private val type: String) {

    //在Application里初始化，一些跟Activity无关的初始化在这里进行
    INIT_IN_APP("init_in_app"),

    //在Activity里初始化
    INIT_IN_ACTIVITY("init_in_activity"),

    //启动行为
    ACTIVE("active"),

    //用户恢复
    ON_RESUME("on_resume"),

    //用户暂停
    ON_PAUSE("on_pause"),

    //用户注册
    ON_REGISTER("on_register"),

    //用户支付
    ON_PURCHASE("on_purchase");

    val eventType: String
        get() = type

    override fun toString(): String {
        return type
    }
}
