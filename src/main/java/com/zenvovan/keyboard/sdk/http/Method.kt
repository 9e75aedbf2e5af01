package com.zenvovan.keyboard.sdk.http

/** ENCRYPT sends an AES-encrypted JSON body by POST. */
enum class Method(val method: String) {
    GET("GET"), POST("POST"), ENCRYPT("POST")
}
