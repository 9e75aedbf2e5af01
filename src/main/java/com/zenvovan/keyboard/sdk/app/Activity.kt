/*
 * Routes the system back press to the SDK's own Fragment type. onBackPressed finds the fragment on
 * top of the activity's fragment manager, and if it extends
 * com.zenvovan.keyboard.sdk.app.Fragment, hands the press to that fragment's onBackPressed instead
 * of the default handling. onCreate turns on the action bar's up and home buttons for every
 * subclass.
 */
package com.zenvovan.keyboard.sdk.app

import android.os.Bundle
import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity

open class Activity : AppCompatActivity() {

    override fun onBackPressed() {
        val fragmentManager = supportFragmentManager

        val backStackEntryCount = fragmentManager.backStackEntryCount
        // Once the press is delegated, the SDK Fragment decides everything, including finishing
        // the activity. super is reached only when no SDK Fragment is on top.
        if (backStackEntryCount > 0) {
            // Case backStack is available
            val backStackEntry = fragmentManager.getBackStackEntryAt(backStackEntryCount - 1)

            // An unnamed back-stack entry is looked up by its id and a named one by its name as a
            // tag, so a name is only useful if it matches the fragment's tag.
            val topFragment = if (TextUtils.isEmpty(backStackEntry.name)) {
                fragmentManager.findFragmentById(backStackEntry.id)
            } else {
                fragmentManager.findFragmentByTag(backStackEntry.name)
            }

            if (topFragment == null) {
                // Case not available
                super.onBackPressed()
            } else if (topFragment is Fragment) {
                topFragment.onBackPressed()
            } else {
                super.onBackPressed()
            }
        } else {
            // Case backStack is not available
            val fragments = fragmentManager.fragments

            if (fragments.isEmpty()) {
                super.onBackPressed()
            } else {
                // Without a back stack, the last fragment in the manager's list is taken as the
                // top one.
                val topFragment = fragments[fragments.size - 1]

                if (topFragment is Fragment) {
                    topFragment.onBackPressed()
                } else {
                    super.onBackPressed()
                }
            }
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (supportActionBar != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeButtonEnabled(true)
        }
    }
}
