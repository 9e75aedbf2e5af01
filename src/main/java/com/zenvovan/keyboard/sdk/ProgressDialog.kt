/*
 * A dialog fragment that shows the dialog_progress layout with a message. newInstance puts the
 * message in the fragment arguments under "message", and onCreateDialog reads it back from there.
 */
package com.zenvovan.keyboard.sdk

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

class ProgressDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws if the fragment was made without arguments, so create it through newInstance.
        // Because the message lives in the arguments, it comes back when the fragment is
        // recreated.
        val message = arguments!!.getString("message")

        val builder = AlertDialog.Builder(activity!!)
        val view = activity!!.layoutInflater.inflate(R.layout.dialog_progress, null)
        val progressMessage = view.findViewById<View>(R.id.progress_message) as TextView
        progressMessage.text = message
        builder.setView(view)
        return builder.create()
    }

    companion object {

        fun newInstance(message: String): ProgressDialog {
            val dialog = ProgressDialog()
            val args = Bundle()
            args.putString("message", message)
            dialog.arguments = args
            return dialog
        }
    }
}
