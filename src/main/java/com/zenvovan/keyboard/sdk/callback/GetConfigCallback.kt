/*
 * Reports only whether a request succeeded, and passes no data back.
 */
package com.zenvovan.keyboard.sdk.callback

interface GetConfigCallback {
    fun onSuccess()

    fun onFailure()
}
