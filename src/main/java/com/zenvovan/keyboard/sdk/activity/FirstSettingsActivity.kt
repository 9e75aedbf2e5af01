/*
 * Shows the first-time settings fragment in R.id.container after marking the result cancelled, so
 * a caller waiting for a result sees RESULT_CANCELED unless it is set again later.
 */
package com.zenvovan.keyboard.sdk.activity

import android.os.Bundle
import com.zenvovan.keyboard.sdk.R
import com.zenvovan.keyboard.sdk.app.Activity
import com.zenvovan.keyboard.sdk.fragment.settings.FirstSettingsFragment

/**
 * 初期設定画面
 */
class FirstSettingsActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_first_settings)
        setResult(RESULT_CANCELED)
        val fragment = FirstSettingsFragment.newInstance()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.container, fragment, fragment.javaClass.getName())
        transaction.commit()
    }
}
