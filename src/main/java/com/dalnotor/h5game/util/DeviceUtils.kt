/*
 * Shapes text for the page and the payment sign: one function gives a header-safe escape of
 * non-ASCII text, the other an MD5 signature over sorted parameters.
 */
package com.dalnotor.h5game.util

import android.content.Context
import com.dalnotor.h5gameupdate.R
import java.security.MessageDigest
import java.util.TreeMap

object DeviceUtils {
    /**
     * Writes each character outside ASCII as \uXXXX, so the text can travel as a plain header. The
     * text is already a Kotlin string: the charset it came in changes nothing.
     */
    @Suppress("UNUSED_PARAMETER")
    fun toUnicode(str: String, charsetName: String): String =
        str.map { if (it.code < 128) it.toString() else "\\u%04x".format(it.code) }.joinToString("")

    /** MD5 (lowercase hex) of the params in key order as k=v joined by &, then &key= and the pay sign key. */
    fun encryptPaySign(context: Context, params: TreeMap<String, String>): String {
        // The TreeMap supplies key order: {order=A1, amount=6} becomes "amount=6&order=A1&key="
        // followed by the sign key string resource.
        val text = params.entries.joinToString("&") { "${it.key}=${it.value}" } + "&key=" + context.getString(R.string.pay_sign_key)
        // toByteArray encodes in UTF-8, and each of the 16 digest bytes prints as two hex digits,
        // giving 32 characters.
        return MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
