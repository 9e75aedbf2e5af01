/*
 * A reusable alert dialog whose texts and cancelable flag travel in the fragment arguments.
 * Builder writes them into a Bundle, and onCreate and onCreateDialog read them back. Each button
 * press or cancel becomes a Result, which is passed to the parent fragment when it implements
 * Callback, together with the request code given to DialogFragment.show.
 */
package com.zenvovan.keyboard.sdk.fragment.dialog.alert

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.zenvovan.keyboard.sdk.app.DialogFragment

class AlertDialogFragment : DialogFragment() {

    interface Callback {
        fun onAlertDialogResult(requestCode: Int, result: Result)
    }

    enum class Result {
        POSITIVE,
        NEGATIVE,
        NEUTRAL,
        CANCEL
    }

    /**
     * Every field is written to the arguments in build, so the settings survive the system
     * recreating the fragment. cancelable defaults to true.
     */
    class Builder {

        private var title: String? = null
        private var message: String? = null
        private var positiveText: String? = null
        private var negativeText: String? = null
        private var neutralText: String? = null
        private var cancelable: Boolean = true

        fun title(title: String?): Builder {
            this.title = title
            return this
        }

        fun message(message: String?): Builder {
            this.message = message
            return this
        }

        fun positive(text: String?): Builder {
            this.positiveText = text
            return this
        }

        fun negative(text: String?): Builder {
            this.negativeText = text
            return this
        }

        fun neutral(text: String?): Builder {
            this.neutralText = text
            return this
        }

        fun cancelable(cancelable: Boolean): Builder {
            this.cancelable = cancelable
            return this
        }

        fun build(): AlertDialogFragment {
            val fragment = AlertDialogFragment()
            val bundle = Bundle()
            bundle.putString("arg_title", title)
            bundle.putString("arg_message", message)
            bundle.putString("arg_positive", positiveText)
            bundle.putString("arg_negative", negativeText)
            bundle.putString("arg_neutral", neutralText)
            bundle.putBoolean("arg_cancelable", cancelable)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing arguments bundle keeps the default of true, so the dialog stays dismissable by
        // back press.
        this.isCancelable = arguments?.getBoolean("arg_cancelable", true) ?: true
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val safeContext = requireContext()

        val builder = AlertDialog.Builder(safeContext)

        // Null or blank strings are skipped, so an unset title or message simply leaves that part
        // out.
        arguments?.getString("arg_title")?.let {
            if (it.isBlank()) {
                return@let
            }
            builder.setTitle(it)
        }

        arguments?.getString("arg_message")?.let {
            if (it.isBlank()) {
                return@let
            }
            builder.setMessage(it)
        }

        // One listener serves all three buttons and maps the button constant to a Result. Any
        // other value of which is ignored.
        val listener = DialogInterface.OnClickListener { _, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    notifyResult(Result.POSITIVE)
                }

                DialogInterface.BUTTON_NEGATIVE -> {
                    notifyResult(Result.NEGATIVE)
                }

                DialogInterface.BUTTON_NEUTRAL -> {
                    notifyResult(Result.NEUTRAL)
                }
            }
        }

        // A button appears only when its text is non-blank. A dialog built without any button
        // texts therefore has no buttons and can only be cancelled, and only if it is cancelable.
        arguments?.getString("arg_positive")?.let {
            if (it.isBlank()) return@let
            builder.setPositiveButton(it, listener)
        }

        arguments?.getString("arg_negative")?.let {
            if (it.isBlank()) return@let
            builder.setNegativeButton(it, listener)
        }

        arguments?.getString("arg_neutral")?.let {
            if (it.isBlank()) return@let
            builder.setNeutralButton(it, listener)
        }

        builder.setCancelable(arguments?.getBoolean("arg_cancelable", true) ?: true)

        return builder.create()
    }

    /**
     * The result goes only to parentFragment, which is the host fragment when the dialog is shown
     * through DialogFragment.show(fragment, ...). If the parent does not implement Callback, the
     * result is dropped.
     */
    private fun notifyResult(result: Result) {
        val parent = parentFragment
        if (parent is Callback) {
            parent.onAlertDialogResult(targetRequestCode, result)
        }
    }

    /**
     * Cancelling, for example by back press on a cancelable dialog, reports CANCEL through the
     * same path as the buttons.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        notifyResult(Result.CANCEL)
    }

    companion object
}
