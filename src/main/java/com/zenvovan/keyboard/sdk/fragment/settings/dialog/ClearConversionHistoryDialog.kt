/*
 * Asks for confirmation and, only on a positive close, clears the conversion engine's user history
 * and then its user prediction data. It does this through the shared SessionExecutor, which it
 * initialises first if needed. A negative close does nothing.
 */
package com.zenvovan.keyboard.sdk.fragment.settings.dialog

import android.os.Bundle
import androidx.preference.PreferenceDialogFragmentCompat
import com.zenvovan.keyboard.sdk.mozc.session.SessionExecutor
import com.zenvovan.keyboard.sdk.mozc.session.SessionHandlerFactory

@Suppress("unused")
class ClearConversionHistoryDialog : PreferenceDialogFragmentCompat() {
    override fun onDialogClosed(positiveResult: Boolean) {
        if (positiveResult) {
            val executor = SessionExecutor.getInstanceInitializedIfNecessary(
                SessionHandlerFactory(context),
                context
            )
            executor.clearUserHistory()
            executor.clearUserPrediction()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        fun newInstance(key: String?): ClearConversionHistoryDialog {
            val args = Bundle()
            // "key" is the argument the base dialog class uses to find its preference.
            args.putString("key", key)
            val fragment = ClearConversionHistoryDialog()
            fragment.arguments = args
            return fragment
        }
    }
}
