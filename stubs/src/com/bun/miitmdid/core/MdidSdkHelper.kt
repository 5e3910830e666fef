/*
 * Stand-in for the MSA device-id SDK (com.bun.miitmdid), a device service that no registry serves:
 * it answers as a device that supports the ids, each derived from the device's Android id.
 */
package com.bun.miitmdid.core

import android.content.Context
import android.provider.Settings
import android.util.Log
import java.util.UUID

object JLibrary {
    @JvmStatic
    fun InitEntry(context: Context?) {
        Log.i("MdidSdk", "InitEntry ${context?.packageName}")
    }
}

interface IdSupplier {
    val oaid: String
    val aaid: String
    val vaid: String
}

fun interface IIdentifierListener {
    fun OnSupport(isSupport: Boolean, supplier: IdSupplier?)
}

object MdidSdkHelper {
    /** Calls the listener once with the ids, then returns 1008614, the code of an answer by callback. */
    @JvmStatic
    fun InitSdk(context: Context, isLogOn: Boolean, listener: IIdentifierListener): Int {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        fun id(kind: String) = UUID.nameUUIDFromBytes("$kind:$androidId".toByteArray()).toString()
        val supplier = object : IdSupplier {
            override val oaid = id("oaid")
            override val aaid = id("aaid")
            override val vaid = id("vaid")
        }
        if (isLogOn) Log.i("MdidSdk", "oaid ${supplier.oaid}")
        listener.OnSupport(true, supplier)
        return 1008614
    }
}
