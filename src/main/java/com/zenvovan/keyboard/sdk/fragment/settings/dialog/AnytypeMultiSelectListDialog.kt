/*
 * Shows a multi-choice list dialog for a preference and writes each checked state to
 * SharedPreferences as its own boolean under a matching key. newInstance copies the preference's
 * entries, keys and values into the fragment arguments, and onCreate reads them back, or reads the
 * saved instance state after recreation. dialogValues is a working copy that only the checkbox
 * callback edits. Only a positive close hands it to setValues, which stores it as values and
 * writes just the keys whose state changed. onSaveInstanceState keeps all four arrays, so ticks
 * not yet confirmed survive recreation.
 */
package com.zenvovan.keyboard.sdk.fragment.settings.dialog

import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceDialogFragmentCompat
import com.zenvovan.keyboard.sdk.fragment.settings.preference.MultiSelectListPreference

class AnytypeMultiSelectListDialog : PreferenceDialogFragmentCompat() {

    private var entries: Array<CharSequence>? = null
    private var keys: Array<CharSequence>? = null
    /**
     * The committed checked states, parallel to entries and keys: values[i] is the state of
     * keys[i], labelled entries[i].
     */
    private var values: BooleanArray? = null
    /**
     * Edited while the dialog is open and committed only on a positive close; cancelling discards
     * it.
     */
    private var dialogValues: BooleanArray? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState != null) {
            entries = savedInstanceState.getCharSequenceArray(KEY_ENTRY_LIST)
            keys = savedInstanceState.getCharSequenceArray(KEY_KEY_LIST)
            values = savedInstanceState.getBooleanArray(KEY_VALUE_LIST)
            dialogValues = savedInstanceState.getBooleanArray(KEY_DIALOG_VALUE_LIST)
        } else {
            entries = arguments?.getCharSequenceArray(KEY_ENTRY_LIST)
            keys = arguments?.getCharSequenceArray(KEY_KEY_LIST)
            values = arguments?.getBooleanArray(KEY_VALUE_LIST)
            // The clone keeps ticks separate from values, so cancelling leaves the committed
            // states untouched.
            dialogValues = values?.clone() ?: BooleanArray(0)
        }
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        if (positiveResult) {
            // Non-null here because onCreate always assigns it, from saved state or from the
            // clone.
            setValues(dialogValues!!)
        }
    }

    override fun onPrepareDialogBuilder(builder: AlertDialog.Builder) {
        super.onPrepareDialogBuilder(builder)

        val allAvailable =
            entries != null && keys != null && values != null && dialogValues != null
        // check throws IllegalStateException when any of the four arrays is missing.
        check(allAvailable)

        // check all lists must have the same length.
        if ((entries?.size != keys?.size) || (entries?.size != values?.size)) {
            val errMsg =
                "All entryList, keyList and valueList must have the same number of elements: ${entries?.size}, ${keys?.size}, ${values?.size}"
            throw IllegalStateException(errMsg)
        }
        // dialogValues supplies the initial ticks, and the callback writes each toggle back by its
        // position, which is the same index used in entries and keys.
        builder.setMultiChoiceItems(
            entries,
            dialogValues
        ) { _: DialogInterface?, which: Int, isChecked: Boolean ->
            dialogValues!![which] = isChecked
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putCharSequenceArray(KEY_ENTRY_LIST, entries)
        outState.putCharSequenceArray(KEY_KEY_LIST, keys)
        outState.putBooleanArray(KEY_VALUE_LIST, values)
        outState.putBooleanArray(KEY_DIALOG_VALUE_LIST, dialogValues)
        super.onSaveInstanceState(outState)
    }

    fun setValues(valueList: BooleanArray) {
        // save the new values to SharedPreferences only for the changed values.
        val prevValues = values?.clone()
        // The clone keeps values from changing if the caller later modifies valueList.
        values = valueList.clone()
        // For prev [true,false] and new [true,true], only keys[1] is written (as true); keys[0] is
        // skipped.
        saveChangedValues(keys, prevValues, valueList)
    }

    private fun saveChangedValues(
        keys: Array<CharSequence>?,
        oldValues: BooleanArray?,
        newValues: BooleanArray
    ): Boolean {
        // Returns false without writing when there are no keys; the result is not used by
        // setValues.
        if (keys == null) {
            return false
        }
        // preference is the one the base class finds through the "key" argument set in
        // newInstance.
        val editor = preference.sharedPreferences.edit()
        for (i in keys.indices) {
            // With no previous values, every key is written; indexes assume both arrays are at
            // least as long as keys.
            if (oldValues == null || oldValues[i] != newValues[i]) {
                editor.putBoolean(keys[i].toString(), newValues[i])
            }
        }
        // apply writes all changed keys in one asynchronous commit.
        editor.apply()
        return true
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private const val KEY_ENTRY_LIST = "entry_list_key"
        private const val KEY_KEY_LIST = "key_list_ley"
        private const val KEY_VALUE_LIST = "value_list_key"
        private const val KEY_DIALOG_VALUE_LIST = "dialog_value_list_key"

        fun newInstance(preference: MultiSelectListPreference): AnytypeMultiSelectListDialog {
            val args = Bundle()
            // "key" is the argument PreferenceDialogFragmentCompat reads to locate its preference.
            args.putString("key", preference.key)
            args.putCharSequenceArray(KEY_ENTRY_LIST, preference.entries)
            args.putCharSequenceArray(KEY_KEY_LIST, preference.keys)
            args.putBooleanArray(KEY_VALUE_LIST, preference.values)
            val fragment = AnytypeMultiSelectListDialog()
            fragment.arguments = args
            return fragment
        }
    }
}
