/*
 * The states of a load: not started, in progress, and its two outcomes.
 */
package com.zenvovan.keyboard.sdk.http

enum class LoadingState {
    EMPTY, LOADING, SUCCESS, FAILURE
}
