/*
 * The envelope for every game-server reply. If the reply has no data key, reading data throws.
 */
package com.dalnotor.h5game.http

/** The game server's reply: code 0 with msg "ok" on success, and the data of the request. */
class LzyResponse<T : Any> {
    var code = 0
    var msg: String? = null
    lateinit var data: T
}
