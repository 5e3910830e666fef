/*
 * A chaining form of JSONObject.put that returns the receiver, so several puts can be written as
 * one expression.
 */
package com.mibelix.commanlib

import org.json.JSONObject

/**
 * Chainable JSONObject.put; putting a repeated key overwrites the earlier value.
 */
fun JSONObject.appendNameValuePair(key: String, value: Any): JSONObject {
    put(key, value)
    return this
}
