package com.zenvovan.keyboard.sdk.fragment.settings.preference

import android.content.Context
import android.util.AttributeSet

/**
 * Several boolean preferences edited in one dialog: android:entries are the labels and
 * android:entryValues the keys the booleans are stored under.
 */
class MultiSelectListPreference(context: Context, attrs: AttributeSet?) : DialogPreference(context, attrs) {
    val entries: Array<CharSequence>?
    val keys: Array<CharSequence>?

    init {
        val typedArray = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.entries, android.R.attr.entryValues))
        entries = typedArray.getTextArray(0)
        keys = typedArray.getTextArray(1)
        typedArray.recycle()
    }

    val values: BooleanArray?
        get() = keys?.let { k -> BooleanArray(k.size) { sharedPreferences.getBoolean(k[it].toString(), false) } }
}
