/*
 * Edits a saved custom theme. It loads the theme's stored base image by id, writes it to a temp
 * file in the external cache, and opens the customize fragment with that file and the theme. If
 * the image load fails nothing is shown, and the result stays RESULT_CANCELED.
 */
package com.zenvovan.keyboard.sdk.activity

import android.os.Bundle
import com.zenvovan.keyboard.sdk.KeyboardSDK
import com.zenvovan.keyboard.sdk.R
import com.zenvovan.keyboard.sdk.fragment.theme.CustomizeThemeFragment
import com.zenvovan.keyboard.sdk.model.CustomTheme
import com.zenvovan.keyboard.sdk.util.FileUtil
import java.io.File

/**
 * 既存のカスタムテーマを編集するアクティビティ
 */
class UpdateThemeActivity : CreateThemeActivity() {
    /**
     * The extra key holds the same string as the literal key read in
     * CreateThemeFromPresetActivity.
     */
    companion object {
        const val CUSTOM_THEME = "arg_custom_theme"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_theme)

        // あらかじめ結果をキャンセルにしておく
        setResult(RESULT_CANCELED)
        val theme = intent.getSerializableExtra(CUSTOM_THEME) as CustomTheme
        // If sharedInstance returns null the load never starts. Because this is called from every
        // onCreate, a re-created screen loads the image again.
        KeyboardSDK.sharedInstance(applicationContext)?.loadImageBase(theme.id) { success, bitmap ->
            if(!success) return@loadImageBase

            FileUtil.saveToTempFile(bitmap, externalCacheDir, object: FileUtil.SaveToTempFileCallback {
                override fun onTempFileSaved(fileName: String?) {
                    // fileName is joined onto externalCacheDir, the same directory the bitmap was
                    // saved into.
                    val file = File(
                        applicationContext.externalCacheDir,
                        fileName
                    )
                    // The fragment is tagged with its class name, as in the other theme
                    // activities.
                    val fragment = CustomizeThemeFragment.newInstance(file, theme)
                    val transaction = supportFragmentManager.beginTransaction()
                    transaction.replace(R.id.container, fragment, fragment.javaClass.getName())
                    transaction.commit()
                }
            })
        }
    }
}
