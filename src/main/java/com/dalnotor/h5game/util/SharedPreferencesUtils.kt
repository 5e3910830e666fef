/*
 * A typed view over one private preferences file, plus storage for guest accounts as a Gson JSON
 * array inside that file. Every write uses apply, so the value is visible in memory at once and
 * reaches disk later. All instances share the file, which lets callers create them freely.
 * saveAccount reads the whole account list, filters it and writes it back.
 */
package com.dalnotor.h5game.util

import android.content.Context
import com.dalnotor.h5game.bean.RegisterResult
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class SharedPreferencesUtils(context: Context) {
    /**
     * Every instance uses the same file name, so all of them see each other's values.
     */
    private val sp = context.getSharedPreferences("h5game", Context.MODE_PRIVATE)

    /** The game server's word on whether the channel reports; false until it has answered. */
    var channelActiveFromServer: Boolean
        get() = sp.getBoolean("channel_active_from_server", false)
        set(value) = sp.edit().putBoolean("channel_active_from_server", value).apply()

    /** The saved guest accounts as a JSON array, or null before the first one. */
    var accountList: String?
        get() = sp.getString("account_list", null)
        set(value) = sp.edit().putString("account_list", value).apply()

    /**
     * This returns an empty string until the device info is first saved; the !! holds because a
     * non-null default is passed.
     */
    fun getDeviceInfo(): String = sp.getString("device_info", "")!!

    fun setDeviceInfo(deviceInfo: String) = sp.edit().putString("device_info", deviceInfo).apply()

    fun setX5Initialized(initialized: Boolean) = sp.edit().putBoolean("x5_initialized", initialized).apply()
}

/** The saved guest accounts, or null when there are none. */
fun getAccountList(context: Context): List<RegisterResult>? {
    val json = SharedPreferencesUtils(context).accountList ?: return null
    // A stored "[]" parses to an empty list, and ifEmpty turns that into null, so callers see a
    // single state for "no accounts".
    val accounts: List<RegisterResult> = Gson().fromJson(json, object : TypeToken<List<RegisterResult>>() {}.type)
    return accounts.ifEmpty { null }
}

/** Saves the account; one saved earlier under the same username is replaced. */
fun Context.saveAccount(account: RegisterResult) {
    // Filtering and then appending moves a re-saved username to the end: saving g1, then g2, then
    // g1 again gives [g2, g1], with g1 carrying its new password.
    val accounts = getAccountList(this).orEmpty().filter { it.username != account.username } + account
    SharedPreferencesUtils(this).accountList = Gson().toJson(accounts)
}
