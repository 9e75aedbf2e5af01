/*
 * Shows a full-screen, untitled tutorial dialog with one button. Pressing the button reports
 * POSITIVE, with the target request code, to the parent fragment when that fragment implements
 * Callback, then dismisses the dialog. onStart then sizes the window to 95% of the screen width
 * and the full height.
 */
package com.zenvovan.keyboard.sdk.fragment.tutorial

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import com.zenvovan.keyboard.sdk.R
import com.zenvovan.keyboard.sdk.app.DialogFragment

open class TutorialDialogFragment : DialogFragment() {

    interface Callback {
        fun onTutorialDialogResult(requestCode: Int, result: Result)
    }

    enum class Result {
        POSITIVE,
    }

    private fun onPositiveClick(dialog: Dialog, view: View?) {
        (this.parentFragment as? Callback)?.onTutorialDialogResult(this.targetRequestCode, Result.POSITIVE)
        dialog.dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The superclass result is discarded, and a plain Dialog is built instead.
        super.onCreateDialog(savedInstanceState)

        val context = this.context!!

        val dialog = Dialog(context)

        val window = dialog.window

        if (window != null) {
            // requestFeature must run before setContentView below, or Android throws.
            window.requestFeature(Window.FEATURE_NO_TITLE)
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
            window.setBackgroundDrawable(ColorDrawable(Color.WHITE))
        }

        dialog.setContentView(R.layout.tutorial_dialog)

        val button = dialog.findViewById<Button>(R.id.button)

        button.setOnClickListener{ view -> onPositiveClick(dialog, view) }

        return dialog
    }

    override fun onStart() {
        super.onStart()

        val dialog = this.dialog

        if (dialog != null) {
            val window = dialog.window

            // Drops the white background set in onCreateDialog.
            window?.setBackgroundDrawable(null)
        }

        val displayMetrics = this.resources.displayMetrics

        // For example, a 1080-pixel-wide screen gives 1026 pixels; toInt truncates any fraction.
        val w = (displayMetrics.widthPixels * 0.95).toInt()
        val h = displayMetrics.heightPixels
        this.dialog?.window?.setLayout(w, h)
        this.dialog?.window?.setGravity(Gravity.CENTER_VERTICAL)
    }

}
