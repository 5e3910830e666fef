/*
 * Plain holders for what passes between the page's bridge calls, the game server and the device-id
 * SDK. Where every constructor parameter has a default, Kotlin adds a no-argument constructor, so
 * Gson can build the object and leave absent keys at their defaults.
 */
package com.dalnotor.h5game.bean

/** The device ids from the MSA SDK, sent with the device info. */
class AndroidQ {
    var oaid: String? = null
    var aaid: String? = null
    var vaid: String? = null
}

/** The game server's answer about an order: money is the amount paid in yuan, 0 while unpaid. */
class ReportPurchaseBean(var money: Float = 0f)

/** The clipboard text the bridge's getCopyText answers. */
class ClipDataBean(val text: String)

/** The guest account the page hands over at registration. */
class RegisterResult(var username: String? = null, var password: String? = null)

/** What the page sends once the player has logged in. */
class LoginResult(var username: String? = null, var token: String? = null)
