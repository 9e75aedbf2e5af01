/*
 * Asks for confirmation and, only on a positive close, clears three stored histories: emoji,
 * emoticon and symbol. It does this through the shared SessionExecutor, which it initialises first
 * if needed. A negative or cancelled close leaves all stored data as it was.
 */
package com.zenvovan.keyboard.sdk.fragment.settings.dialog

import android.os.Bundle
import androidx.preference.PreferenceDialogFragmentCompat
import com.zenvovan.keyboard.sdk.mozc.protobuf.ProtoCommands
import com.zenvovan.keyboard.sdk.mozc.session.SessionExecutor
import com.zenvovan.keyboard.sdk.mozc.session.SessionHandlerFactory

@Suppress("unused")
class ClearSymbolHistoryDialog : PreferenceDialogFragmentCompat() {


    override fun onDialogClosed(positiveResult: Boolean) {
        if (positiveResult) {
            val executor = SessionExecutor.getInstanceInitializedIfNecessary(
                SessionHandlerFactory(context),
                context
            )
            // Each storage type is cleared by its own call, one after another.
            executor.clearStorage(ProtoCommands.GenericStorageEntry.StorageType.EMOJI_HISTORY)
            executor.clearStorage(ProtoCommands.GenericStorageEntry.StorageType.EMOTICON_HISTORY)
            executor.clearStorage(ProtoCommands.GenericStorageEntry.StorageType.SYMBOL_HISTORY)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        fun newInstance(key: String?): ClearSymbolHistoryDialog {
            val args = Bundle()
            // "key" is the argument the base dialog class uses to find its preference.
            args.putString("key", key)
            val fragment = ClearSymbolHistoryDialog()
            fragment.arguments = args
            return fragment
        }
    }
}
