/*
 * Base fragment that adds resource lookup by name, typed view lookup, title setting and a
 * back-press chain. onBackPressed walks down the child fragment managers: each SDK Fragment on top
 * of a child back stack receives the press in turn. The deepest one pops its child stack, pops its
 * own manager's stack, or finishes the activity.
 */
package com.zenvovan.keyboard.sdk.app

import android.text.TextUtils
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.common.base.Strings

abstract class Fragment : androidx.fragment.app.Fragment() {

    //region ===== Resource =====
    fun getDrawableId(name: String): Int {
        return findResourceId(name, "drawable")
    }

    fun getStringId(name: String): Int {
        return findResourceId(name, "string")
    }

    /**
     * Returns -1 for an empty key or type, or when the fragment is detached. Otherwise
     * getIdentifier yields 0 when no resource of that name and type exists in the app package.
     */
    private fun findResourceId(key: String, type: String): Int {
        if (Strings.isNullOrEmpty(key) || Strings.isNullOrEmpty(type) || context == null)
            return -1

        val context = requireContext().applicationContext

        return context.resources.getIdentifier(key, type, context.packageName)
    }
    //endregion

    //region ===== Find Views =====
    fun <V : View> findViewById(id: Int): V? {
        return view?.findViewById<V>(id)
    }
    //endregion

    //region ===== Title =====
    fun setTitle(title: CharSequence) {
        activity?.title = title
    }

    fun setTitle(resId: Int) {
        // AppCompat activities keep their title in the support action bar, while others fall back
        // to the platform action bar. Nothing happens when either bar is absent.
        if (activity is AppCompatActivity) {
            val appCompatActivity = activity as AppCompatActivity?

            appCompatActivity?.supportActionBar?.setTitle(resId)
        } else {
            val actionBar = activity?.actionBar

            actionBar?.setTitle(resId)
        }
    }

    fun onBackPressed() {
        val backStackEntryCount = childFragmentManager.backStackEntryCount
        if (backStackEntryCount > 0) {
            // Case backStack is available
            val backStackEntry = childFragmentManager.getBackStackEntryAt(backStackEntryCount - 1)

            val fragment = if (TextUtils.isEmpty(backStackEntry.name)) {
                childFragmentManager.findFragmentById(backStackEntry.id)
            } else {
                childFragmentManager.findFragmentByTag(backStackEntry.name)
            }

            if (fragment != null && fragment is Fragment) {
                fragment.onBackPressed()
            } else {
                // A top child that is not an SDK Fragment cannot take the press itself, so the
                // child stack is popped directly.
                childFragmentManager.popBackStackImmediate()
            }
        } else {
            // Case backStack is not available
            val manager = fragmentManager
            val count = manager?.backStackEntryCount ?: 0
            if (count > 0) {
                manager?.popBackStackImmediate()
            } else {
                activity?.finish()
            }
        }
    }
    //endregion
}
