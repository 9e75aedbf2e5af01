/*
 * Names the SDK's settings pages and maps each one to the preference XML resources that it shows.
 */
package com.zenvovan.keyboard.sdk.mozc.preference

import com.zenvovan.keyboard.sdk.R

enum class PreferencePage {
    SDK_MAIN,
    SDK_KEYBOARD,
    SDK_DICTIONARY,
    SDK_INPUT_SUPPORT;

    companion object {
        /**
         * Key for passing a page's name as an extra argument.
         */
        const val EXTRA_ARGUMENT_PREFERENCE_PAGE_NAME = "PREFERENCE_PAGE"

        @JvmStatic
        fun getResourceIdList(page: PreferencePage): List<Int> {
            return when (page) {
                SDK_MAIN -> listOf(
                    R.xml.pref_main
                )
                SDK_KEYBOARD -> listOf(
                    R.xml.pref_keyboard
                )
                SDK_DICTIONARY -> listOf(
                    R.xml.pref_dictionary
                )
                SDK_INPUT_SUPPORT -> listOf(
                    R.xml.pref_input_support
                )
            }
        }
    }
}
