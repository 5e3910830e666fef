/* Stand-in for OkGo's HttpHeaders (see OkGo.kt): named header values. */
package com.lzy.okgo.model

class HttpHeaders() {
    val headersMap = LinkedHashMap<String, String?>()

    constructor(key: String, value: String?) : this() {
        headersMap[key] = value
    }

    operator fun get(key: String) = headersMap[key]
}
