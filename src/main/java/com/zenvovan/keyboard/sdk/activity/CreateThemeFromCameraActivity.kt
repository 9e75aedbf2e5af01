/*
 * Camera variant of theme creation: it sets its layout, marks the result cancelled up front and
 * shows the camera fragment in R.id.container, inheriting the color and font tables and
 * startEditImage.
 */
package com.zenvovan.keyboard.sdk.activity

import android.os.Bundle
import com.zenvovan.keyboard.sdk.R
import com.zenvovan.keyboard.sdk.fragment.theme.CreateThemeFromCameraFragment

/**
 * カメラを使用してカスタムテーマを作成するアクティビティ
 */
class CreateThemeFromCameraActivity : CreateThemeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_theme_from_camera)

        // あらかじめ結果をキャンセルにしておく
        setResult(RESULT_CANCELED)
        // This runs on every onCreate, including after re-creation, so a restored fragment is
        // replaced by a new instance.
        val fragment = CreateThemeFromCameraFragment.newInstance()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.container, fragment, fragment.javaClass.getName())
        transaction.commit()
    }
}
