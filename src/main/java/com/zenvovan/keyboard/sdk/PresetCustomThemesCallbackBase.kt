/*
 * Turns the preset theme JSON received through AdManager into a list of CustomThemeGenre for the
 * SDK callback. Each preset theme is matched by key against the saved preset image themes. A match
 * has the preset merged into it; otherwise a new theme is built from the preset. Keys from genres
 * whose name contains "ダイナミック" are saved to preferences. A failed fetch, a missing database
 * manager or a JSON parse error reports onComplete(false, null).
 */
package com.zenvovan.keyboard.sdk

import com.fasterxml.jackson.databind.ObjectMapper
import com.zenvovan.keyboard.sdk.model.CustomTheme
import com.zenvovan.keyboard.sdk.model.CustomThemeGenre
import com.zenvovan.keyboard.sdk.model.PresetCustomThemeGenre
import com.zenvovan.keyboard.sdk.util.CustomThemeUtil
import com.norbemex.sdk.AdManager

class PresetCustomThemesCallbackBase(
        private val callback: KeyboardSDK.GetPresetCustomThemeCallback,
        private val sdk: KeyboardSDK): AdManager.GetPresetCustomThemeCallback {

    override fun onComplete(success: Boolean, json: String?) {
        if (!success) {
            callback.onComplete(false, null)
            return
        }

        val mapper = ObjectMapper()
        try {
            val presetCustomThemeGenres = mapper.readValue(json, Array<PresetCustomThemeGenre>::class.java)

            // 保存済みのプリセット画像テーマ
            val customThemes = sdk.databaseManager?.getCustomThemes(CustomTheme.Type.PRESET_IMAGE, CustomTheme.Sort.ASCENDING) ?: run {
                callback.onComplete(false, null)
                return
            }

            val customThemeGenres = ArrayList<CustomThemeGenre>()
            for (presetCustomThemeGenre in presetCustomThemeGenres) {
                val customThemeGenre = CustomThemeGenre()
                customThemeGenre.name = presetCustomThemeGenre.name
                customThemeGenre.customThemes = ArrayList()

                // A genre whose theme list is null is left out of the result. A genre with an
                // empty list is kept with no themes.
                if (presetCustomThemeGenre.presetCustomThemes != null) {
                    // Keys are gathered per genre, so saveListToPrefs runs once for each dynamic
                    // genre that yields keys. It never runs if the SDK context is null.
                    var dynamicThemeKeys = ArrayList<String>()

                    for (presetCustomTheme in presetCustomThemeGenre.presetCustomThemes!!) {
                        // ダイナミック用のKey保存
                        if (customThemeGenre.name?.contains("ダイナミック") == true) {
                            presetCustomTheme.key?.let {
                                dynamicThemeKeys.add(it)
                            }
                        }

                        // 保存済みのテーマが存在する場合はプリセット情報をマージする
                        val customTheme = customThemes.firstOrNull { presetCustomTheme.key == it.id }
                        // The first saved theme whose id equals the preset's key is reused. The
                        // saved object itself goes into the result with the preset fields merged
                        // in.
                        if (customTheme != null) {

                            customTheme.mergePreset(presetCustomTheme)
                            customThemeGenre.customThemes?.add(customTheme)

                        } else {

                            val customThemePreset = CustomThemeUtil.convertFromPreset(presetCustomTheme)
                            customThemeGenre.customThemes?.add(customThemePreset)

                        }
                    }

                    // ダイナミックテーマのキーを保存
                    if (dynamicThemeKeys.size != 0 && sdk.context != null) {
                        sdk.saveListToPrefs(sdk.context, dynamicThemeKeys)
                    }

                    customThemeGenres.add(customThemeGenre)
                }
            }

            // Genres keep the JSON order. Themes within a genre follow the preset list, not the
            // ascending order of the saved themes.
            callback.onComplete(true, customThemeGenres)
        } catch (e: com.fasterxml.jackson.core.JsonProcessingException) {
            e.printStackTrace()
            callback.onComplete(false, null)
        } catch (e: org.msgpack.core.MessageTypeCastException) {
            e.printStackTrace()
            callback.onComplete(false, null)
        }

    }
}
