/*
 * Reports the outcome of a theme update; a failed thumbnail gives false and null.
 */
package com.zenvovan.keyboard.sdk.callback

import com.zenvovan.keyboard.sdk.model.CustomTheme

interface UpdateThemeCallback {
    fun onComplete(success: Boolean, theme: CustomTheme?)
}
