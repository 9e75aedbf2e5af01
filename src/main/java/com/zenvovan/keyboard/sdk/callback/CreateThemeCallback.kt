/*
 * Reports the end of creating a theme; setCurrentCustomThemeUsingPreset passes true with the
 * stored theme.
 */
package com.zenvovan.keyboard.sdk.callback

import com.zenvovan.keyboard.sdk.model.CustomTheme

interface CreateThemeCallback {
    fun onComplete(success: Boolean, theme: CustomTheme?)
}
