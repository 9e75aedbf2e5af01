// Stand-in for Mozc's MozcView, the input view: a frame over the editor window whose bottom holds
// the keyboard (layout keyboard_input_view), with the SDK's animation layer, stamp view and stamp
// preview in the same frame.
package com.zenvovan.keyboard.sdk.mozc

import android.content.Context
import android.inputmethodservice.InputMethodService
import android.preference.PreferenceManager
import android.util.AttributeSet
import android.view.View
import android.view.Window
import android.widget.FrameLayout
import com.zenvovan.keyboard.sdk.R
import com.zenvovan.keyboard.sdk.keyboard.stamp.StampView
import com.zenvovan.keyboard.sdk.mozc.keyboard.KeyEventHandler
import com.zenvovan.keyboard.sdk.mozc.keyboard.KeyboardFactory
import com.zenvovan.keyboard.sdk.mozc.keyboard.KeyboardView
import com.zenvovan.keyboard.sdk.mozc.model.JapaneseSoftwareKeyboardModel
import com.zenvovan.keyboard.sdk.mozc.model.JapaneseSoftwareKeyboardModel.KeyboardMode
import com.zenvovan.keyboard.sdk.mozc.preference.ClientSidePreference
import kotlin.math.ceil

class MozcView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val keyboardModel = JapaneseSoftwareKeyboardModel()
    private val keyboardView: KeyboardView get() = findViewById(R.id.keyboard_view)
    val adView: AdView get() = findViewById(R.id.ad_view)

    fun setKeyEventHandler(keyEventHandler: KeyEventHandler) = keyboardView.setKeyEventHandler(keyEventHandler)

    /** Shows the keyboard of [mode] in the user's layout, input style and keyboard height. */
    fun resetKeyboard(mode: KeyboardMode) {
        val preference = ClientSidePreference(PreferenceManager.getDefaultSharedPreferences(context), resources,
            resources.configuration.orientation)
        keyboardModel.setKeyboardLayout(preference.getKeyboardLayout())
        keyboardModel.setInputStyle(preference.getInputStyle())
        keyboardModel.setQwertyLayoutForAlphabet(preference.isQwertyLayoutForAlphabet())
        keyboardModel.setKeyboardMode(mode)
        val height = ceil(resources.getDimension(R.dimen.input_frame_height) * preference.getKeyboardHeightRatio() / 100.0).toInt()
        keyboardView.layoutParams.height = height
        keyboardView.requestLayout()
        keyboardView.setKeyboard(KeyboardFactory().get(resources, keyboardModel.keyboardSpecification,
            resources.displayMetrics.widthPixels, height))
    }

    fun toggleKeyboardMode() =
        resetKeyboard(if (keyboardModel.keyboardMode == KeyboardMode.KANA) KeyboardMode.ALPHABET else KeyboardMode.KANA)

    /** The editor is laid out above the keyboard, or above the stamp view while that is open. */
    fun setInsets(outInsets: InputMethodService.Insets, window: Window) {
        val stampView = findViewById<StampView>(R.id.stamp_view)
        if (stampView.isShowing()) {
            stampView.setInsets(outInsets, window)
            return
        }
        outInsets.contentTopInsets = height - findViewById<View>(R.id.keyboard_frame).height
        outInsets.visibleTopInsets = outInsets.contentTopInsets
        outInsets.touchableInsets = InputMethodService.Insets.TOUCHABLE_INSETS_CONTENT
    }
}
