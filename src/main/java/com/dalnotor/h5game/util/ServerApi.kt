/*
 * Holds two fire-and-forget calls to the game server. uploadDeviceInfo builds a JSON description
 * of the device and stores it in preferences before posting it, so the bridge can answer with it
 * even if the upload fails. queryChannelActiveState stores the server's boolean, and the game
 * activity reads that boolean before it starts the channel SDK. Both callbacks arrive through the
 * main looper, which is why the tests pump it.
 */
package com.dalnotor.h5game.util

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.dalnotor.h5game.App
import com.dalnotor.h5game.http.JsonCallback
import com.dalnotor.h5game.http.LzyResponse
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response
import com.mibelix.channel.ChannelEvent
import org.json.JSONObject

private const val SERVER = "https://api.game-host.example"

/** Builds the device info, keeps it for the bridge's InitializeInfo and sends it to the game server. */
fun uploadDeviceInfo(context: Context) {
    val info = JSONObject()
        .put("model", Build.MODEL)
        .put("android_version", Build.VERSION.RELEASE)
        .put("android_id", Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID))
        .put("package_name", context.packageName)
        .put("version_name", context.packageManager.getPackageInfo(context.packageName, 0).versionName)
        .put("channel", ChannelEvent.CHANNEL_NAME)
    // The ids are added only once the device-id SDK has delivered them; otherwise the three keys
    // are absent. JSONObject.put with a null value removes the key, so a single missing id is left
    // out as well.
    App.androidQ?.let { info.put("oaid", it.oaid).put("aaid", it.aaid).put("vaid", it.vaid) }
    val deviceInfo = info.toString()
    // The device info is saved before the request so that InitializeInfo has it at once; each call
    // overwrites the saved value.
    SharedPreferencesUtils(context).setDeviceInfo(deviceInfo)
    // The JSON travels as the text of one form field, not as a JSON request body.
    OkGo.post<LzyResponse<Any>>("$SERVER/v1/device/upload")
        .params("device_info", deviceInfo)
        .execute(object : JsonCallback<LzyResponse<Any>>() {
            override fun onSuccess(response: Response<LzyResponse<Any>>) {
                Log.i("DeviceInfo", "uploaded: ${response.body().msg}")
            }
        })
}

/** Asks the game server whether this channel is active and keeps the answer. */
fun queryChannelActiveState(context: Context) {
    // orEmpty sends an empty channel parameter when the channel name is null.
    OkGo.get<LzyResponse<Boolean>>("$SERVER/v1/channel/active")
        .params("channel", ChannelEvent.CHANNEL_NAME.orEmpty())
        .execute(object : JsonCallback<LzyResponse<Boolean>>() {
            override fun onSuccess(response: Response<LzyResponse<Boolean>>) {
                // Each SharedPreferencesUtils opens the same file, so every later reader sees this
                // value.
                SharedPreferencesUtils(context).channelActiveFromServer = response.body().data
            }
        })
}
