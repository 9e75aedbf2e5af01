/*
 * Shows a dialog inside a host fragment's child fragment manager, which makes the dialog's
 * parentFragment that host. requestCode is recorded through setTargetFragment with no target, so
 * targetRequestCode can report it to the host later.
 */
package com.zenvovan.keyboard.sdk.app

import android.text.TextUtils
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

abstract class DialogFragment : AppCompatDialogFragment() {

    @JvmOverloads
    fun show(fragment: androidx.fragment.app.Fragment, requestCode: Int = -1) {
        show(fragment, requestCode, this.javaClass.name)
    }

    fun show(fragment: androidx.fragment.app.Fragment, requestCode: Int, tag: String?) {

        setTargetFragment(null, requestCode)

        // A null or empty tag falls back to the subclass's class name, as in the two-argument
        // overload.
        super.show(fragment.childFragmentManager, if (TextUtils.isEmpty(tag)) this.javaClass.name else tag)
    }

    override fun show(manager: FragmentManager, tag: String?) {
        super.show(manager, tag)
    }

    override fun show(transaction: FragmentTransaction, tag: String?): Int {
        return super.show(transaction, tag)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
