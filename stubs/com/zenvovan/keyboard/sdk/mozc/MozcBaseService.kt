// Stand-in for Mozc's MozcBaseService, the input method service the SDK's KeyboardBaseService
// extends. No conversion engine: each key of the plain keyboard commits its character to the editor.
// The ad view logs each showing of the keyboard and gets the word being typed for suggest ads. The
// symbol-punctuation key (記号) opens the SDK's stamp panel (KeyboardBaseService.showStampView).
package com.zenvovan.keyboard.sdk.mozc

import android.app.AlertDialog
import android.inputmethodservice.InputMethodService
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import com.zenvovan.keyboard.sdk.KeyboardBaseService
import com.zenvovan.keyboard.sdk.R
import com.zenvovan.keyboard.sdk.mozc.keyboard.KeyEventHandler
import com.zenvovan.keyboard.sdk.mozc.keyboard.KeyboardActionListener
import com.zenvovan.keyboard.sdk.mozc.model.JapaneseSoftwareKeyboardModel
import com.zenvovan.keyboard.sdk.mozc.protobuf.ProtoCommands

abstract class MozcBaseService : InputMethodService() {
    private var mozcView: MozcView? = null
    /** The word being typed: the letters and digits committed since the last other key. */
    private val typed = StringBuilder()
    var viewManager: ViewManager? = null
        private set

    private val keyboardActionListener = object : KeyboardActionListener {
        override fun onPress(keyCode: Int) {}
        override fun onRelease(keyCode: Int) {}
        override fun onCancel() {}

        override fun onKey(keyCode: Int, touchEventList: List<ProtoCommands.Input.TouchEvent>?) {
            when (keyCode) {
                resources.getInteger(R.integer.key_backspace) -> {
                    sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL)
                    if (typed.isNotEmpty()) typed.setLength(typed.offsetByCodePoints(typed.length, -1))
                    askSuggestAds()
                }
                resources.getInteger(R.integer.key_enter) -> {
                    sendKeyChar('\n')
                    typed.setLength(0)
                }
                resources.getInteger(R.integer.key_chartype) -> mozcView?.toggleKeyboardMode()
                resources.getInteger(R.integer.key_symbol_punctuation) -> (this@MozcBaseService as? KeyboardBaseService)?.showStampView()
                else -> if (keyCode >= ' '.code) {
                    currentInputConnection?.commitText(String(Character.toChars(keyCode)), 1)
                    if (Character.isLetterOrDigit(keyCode)) typed.appendCodePoint(keyCode) else typed.setLength(0)
                    askSuggestAds()
                }
            }
        }
    }

    override fun onCreateInputView(): View {
        val view = LayoutInflater.from(this).inflate(R.layout.keyboard_input_view, null) as MozcView
        view.setKeyEventHandler(KeyEventHandler(Looper.getMainLooper(), keyboardActionListener,
            resources.getInteger(R.integer.config_repeat_key_delay), resources.getInteger(R.integer.config_repeat_key_interval),
            resources.getInteger(R.integer.config_long_press_key_delay)))
        mozcView = view
        viewManager = ViewManager(this)
        return view
    }

    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        typed.setLength(0)
        mozcView?.resetKeyboard(JapaneseSoftwareKeyboardModel.KeyboardMode.KANA)
    }

    override fun onWindowShown() {
        super.onWindowShown()
        mozcView?.adView?.onWindowShown(this)
    }

    override fun onComputeInsets(outInsets: Insets) {
        super.onComputeInsets(outInsets)
        mozcView?.setInsets(outInsets, window.window ?: return)
    }

    /** The id of a string resource of the host app by name, or 0. */
    fun getStringId(name: String): Int = resources.getIdentifier(name, "string", packageName)

    fun showTextDialog(message: String) = showDialog(message, null)

    internal fun showDialog(message: String, onOk: (() -> Unit)?) {
        val dialog = AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ -> onOk?.invoke() }.create()
        dialog.window?.let {
            it.attributes.token = mozcView?.windowToken
            it.setType(WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG)
        }
        dialog.show()
    }

    /** Finishes the text being composed in the editor, then calls [callback]. */
    fun submitCurrentInput(callback: () -> Unit) {
        currentInputConnection?.finishComposingText()
        callback()
    }

    private fun askSuggestAds() {
        if (typed.isNotEmpty()) mozcView?.adView?.getSuggestAds(typed.toString())
    }
}
