package com.mibelix.commanlib

/** The channel config asset: the channel's name beside the report percentage. */
class ChannelConfigBean(var channel: String? = null) : ProbabilityBean()
