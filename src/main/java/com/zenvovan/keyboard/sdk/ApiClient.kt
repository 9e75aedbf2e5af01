/*
 * Each Api entry carries its path and HTTP method; connect joins the shared baseURL with the path
 * and passes a mutable copy of params, with null as the third argument.
 */
package com.zenvovan.keyboard.sdk

import android.content.Context
import com.zenvovan.keyboard.sdk.http.HttpClient
import com.zenvovan.keyboard.sdk.http.HttpResponse
import com.zenvovan.keyboard.sdk.http.Method

/** The keyboard SDK's own API. */
class ApiClient(context: Context?) : HttpClient(context) {

    enum class Api(val path: String, val method: Method) {
        CONFIG("/api/config", Method.GET),
        FIRST_ACTIVATE_KEYBOARD("/api/first_activate_keyboard", Method.POST),
        LOGIN_BONUS("/api/login_bonus", Method.POST),
        LOTTERY("/api/lottery", Method.POST)
    }

    fun connect(api: Api, params: Map<String, Any>, callback: (HttpResponse?) -> Unit) {
        connect(api.method, baseURL + api.path, null, params.toMutableMap(), callback)
    }

    companion object {
        @JvmStatic
        var baseURL = "https://api.keyboard-sdk.example"
    }
}
