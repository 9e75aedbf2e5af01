/*
 * A named group of themes; both fields stay null until set.
 */
package com.zenvovan.keyboard.sdk.model

class CustomThemeGenre {
    var name: String? = null
    var customThemes: MutableList<CustomTheme>? = null
}
