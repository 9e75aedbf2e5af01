/*
 * Hosts the settings screens. onCreate puts a SettingsFragment in R.id.container, passing it that
 * same container id and SettingsMainFragment as the page to start with. The Up button pops the
 * fragment back stack.
 */
package com.zenvovan.keyboard.sdk.activity

import android.os.Bundle
import android.view.MenuItem
import com.zenvovan.keyboard.sdk.R
import com.zenvovan.keyboard.sdk.app.Activity
import com.zenvovan.keyboard.sdk.fragment.settings.SettingsFragment
import com.zenvovan.keyboard.sdk.fragment.settings.SettingsMainFragment

/**
 * 設定アクティビティ
 */
class SettingsActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        val fragment = SettingsFragment.newInstance(R.id.container, SettingsMainFragment::class.java)
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.container, fragment, fragment.javaClass.getName())
        transaction.commit()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Up pops one back-stack entry instead of finishing the activity. With an empty stack
            // the pop does nothing, and the item still goes on to the base handler.
            supportFragmentManager.popBackStack()
        }
        return super.onOptionsItemSelected(item)
    }
}
