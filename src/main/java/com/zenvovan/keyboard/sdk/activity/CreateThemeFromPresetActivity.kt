/*
 * Starts theme creation from a preset CustomTheme passed in the intent. On a background thread it
 * downloads the theme's background image to a local file through Glide. It then switches to the UI
 * thread to open the customize fragment with that file and the theme. The result is marked
 * cancelled before any of this starts.
 */
package com.zenvovan.keyboard.sdk.activity

import android.os.Bundle
import com.bumptech.glide.Glide
import com.zenvovan.keyboard.sdk.R
import com.zenvovan.keyboard.sdk.fragment.theme.CustomizeThemeFragment
import com.zenvovan.keyboard.sdk.model.CustomTheme
import com.zenvovan.keyboard.sdk.util.ThreadUtil
import java.io.File

class CreateThemeFromPresetActivity : CreateThemeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_theme_from_preset)

        // あらかじめ結果をキャンセルにしておく
        setResult(RESULT_CANCELED)
        ThreadUtil.callInBackground<Unit>(object: ThreadUtil.Task<Unit> {
            override fun call() {
                // Read inside the background task. The extra must hold a CustomTheme or the cast
                // throws.
                val customTheme = intent.getSerializableExtra("arg_custom_theme") as CustomTheme
                // 背景画像をダウンロードしてファイルとして取得する
                val file = Glide.with(applicationContext)
                    .downloadOnly()
                    .load(customTheme.backgroundImageUrl)
                    .submit()
                    .get()

                // The fragment transaction must run on the UI thread, so the work is posted back
                // with runOnUiThread.
                runOnUiThread(Runnable { openCustomizeFragment(file, customTheme, this@CreateThemeFromPresetActivity) })
            }

            // call() hands its result to the UI thread itself, so onSuccess has nothing to do.
            override fun onSuccess(result: Unit?) {}
            override fun onFailure(e: Exception?) {}
        })
    }

    /**
     * Uses the passed activity's fragment manager to put the customize fragment in R.id.container,
     * tagged by its class name.
     */
    private fun openCustomizeFragment(file: File, customTheme: CustomTheme, activity: CreateThemeFromPresetActivity) {
        val fragment = CustomizeThemeFragment.newInstance(file, customTheme)
        val transaction = activity.supportFragmentManager.beginTransaction()
        transaction.replace(R.id.container, fragment, fragment.javaClass.getName())
        transaction.commit()
    }
}
