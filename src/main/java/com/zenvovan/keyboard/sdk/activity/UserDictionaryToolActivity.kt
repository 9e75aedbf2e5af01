/*
 * Wraps the user dictionary tool activity so its action bar shows an Up arrow, and Up closes the
 * screen.
 */
package com.zenvovan.keyboard.sdk.activity

import android.os.Bundle
import android.view.MenuItem

/**
 * ユーザー辞書ツールのアクティビティ
 */
class UserDictionaryToolActivity : com.zenvovan.keyboard.sdk.mozc.userdictionary.UserDictionaryToolActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // After finish() the item is still passed on to the base handler.
            this.finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
