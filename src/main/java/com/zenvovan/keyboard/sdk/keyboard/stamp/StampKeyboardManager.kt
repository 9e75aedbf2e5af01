/*
 * Runs a Japanese kana soft keyboard that is built in code and attached to views later. Layout
 * values come from updateOrientation, which picks an orientation and passes it to
 * applyPreferences; that method loads client-side preferences for the orientation and scales the
 * frame heights. refreshKeyboardView then sizes the keyboard view's parent and builds a keyboard
 * from the model's specification. Key presses go from StampKeyEventHandler to
 * StampKeyboardActionListener, which sends them to the session executor and updates the candidate
 * view when results come back. setKeyboardView has to run before onConfigurationChanged or reset,
 * because refreshKeyboardView dereferences the keyboard view with !!.
 */
package com.zenvovan.keyboard.sdk.keyboard.stamp

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.view.inputmethod.EditorInfo

import com.google.common.base.Optional
import com.norbemex.sdk.util.Logger
import com.zenvovan.keyboard.sdk.R
import com.zenvovan.keyboard.sdk.mozc.CandidateView
import com.zenvovan.keyboard.sdk.mozc.KeycodeConverter
import com.zenvovan.keyboard.sdk.mozc.PrimaryKeyCodeConverter
import com.zenvovan.keyboard.sdk.mozc.keyboard.KeyEventHandler
import com.zenvovan.keyboard.sdk.mozc.keyboard.KeyboardActionListener
import com.zenvovan.keyboard.sdk.mozc.keyboard.KeyboardFactory
import com.zenvovan.keyboard.sdk.mozc.keyboard.KeyboardView
import com.zenvovan.keyboard.sdk.mozc.model.JapaneseSoftwareKeyboardModel
import com.zenvovan.keyboard.sdk.mozc.preference.ClientSidePreference
import com.zenvovan.keyboard.sdk.mozc.protobuf.ProtoCommands
import com.zenvovan.keyboard.sdk.mozc.session.SessionExecutor
import com.zenvovan.keyboard.sdk.mozc.view.Skin

class StampKeyboardManager(private val context: Context) {

    // Context
    private val keyboardFactory = KeyboardFactory()
    /**
     * The mode is set to KANA in init and again in reset, and its keyboardSpecification decides
     * which keyboard refreshKeyboardView builds.
     */
    private val keyboardModel = JapaneseSoftwareKeyboardModel()
    /**
     * Assigned in init through createInstance; both key evaluation and candidate requests report
     * back through an EvaluationCallback.
     */
    private val sessionExecutor: SessionExecutor
    private val preferences: SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)

    // View
    private var keyboardView: KeyboardView? = null
    /**
     * Stays null until setKeyboardView, and every use is null-safe, so session results that arrive
     * before then change no view.
     */
    internal var candidateView: CandidateView? = null

    // Layout
    var keyboardHeight: Int = 0
        /**
         * Both heights are written only by applyPreferences, which init already runs, so outside
         * readers never see the initial 0.
         */
        private set
    var menuBarHeight: Int = 0
        private set

    // Key
    private val keyCodeConverter: PrimaryKeyCodeConverter
    /**
     * Built in init and handed to the keyboard view in setKeyboardView, which links view touches
     * to StampKeyboardActionListener.
     */
    private val keyEventHandler: KeyEventHandler

    // Listener
    internal var eventListener: StampKeyboardEventListener? = null

    /**
     * updateOrientation runs last because applyPreferences needs keyboardModel and preferences
     * already set; keyboardView is still null here, so its view calls are skipped.
     */
    init {
        val actionListener = StampKeyboardActionListener()
        // The repeat delay, repeat interval and long-press timeout are read from integer
        // resources.
        keyEventHandler = StampKeyEventHandler(
            actionListener,
            getInteger(R.integer.config_repeat_key_delay),
            getInteger(R.integer.config_repeat_key_interval),
            getInteger(R.integer.config_long_press_key_delay)
        )
        keyCodeConverter = PrimaryKeyCodeConverter(context)
        sessionExecutor = SessionExecutor.createInstance(context)
        keyboardModel
            .setKeyboardMode(JapaneseSoftwareKeyboardModel.KeyboardMode.KANA)
        val currentConfiguration = context.getResources().getConfiguration()
        updateOrientation(currentConfiguration)
    }

    /**
     * Adds nothing to KeyEventHandler except fixing its looper to the main looper.
     */
    inner class StampKeyEventHandler(
        listener: KeyboardActionListener, repeatKeyDelay: Int, repeatKeyInterval: Int,
        longPressTimeout: Int
    ) : KeyEventHandler(
        Looper.getMainLooper(), listener, repeatKeyDelay, repeatKeyInterval,
        longPressTimeout
    )

    /**
     * The special key codes are read from resources once, when the listener is built.
     */
    inner class StampKeyboardActionListener : KeyboardActionListener {
        private val symbolPunctuationKey: Int
        private val capsLockKey: Int
        private val altKey: Int

        init {
            this.symbolPunctuationKey = getInteger(R.integer.key_symbol_punctuation)
            this.capsLockKey = getInteger(R.integer.key_capslock)
            this.altKey = getInteger(R.integer.key_alt)
        }

        /**
         * onPress, onRelease and onCancel are empty, so onKey is the only callback that has an
         * effect.
         */
        public override fun onPress(keyCode: Int) {
        }

        public override fun onRelease(keyCode: Int) {

        }

        /**
         * Three cases: caps lock and alt are ignored, symbol-punctuation hides the keyboard, and
         * any other code is converted and sent to the session.
         */
        public override fun onKey(keyCode: Int, keyEvents: List<ProtoCommands.Input.TouchEvent>?) {
            if (keyCode == this.capsLockKey || keyCode == this.altKey) {
                // do nothing.
            } else if (keyCode == this.symbolPunctuationKey) {
                // the symbol-punctuation key asks the listener to hide this keyboard.
                eventListener?.onClickHide()
            } else {
                // An absent Optional becomes null here, which leads to the warning branch below.
                val keyEvent = keyCodeConverter.createMozcKeyEvent(keyCode, keyEvents).orNull()
                val specialKeyEvent = keyCodeConverter.getPrimaryCodeKeyEvent(keyCode)
                if (keyEvent != null) {
                    sessionExecutor.sendKey(
                        keyEvent, specialKeyEvent, keyEvents,
                        object : SessionExecutor.EvaluationCallback {
                            override fun onCompleted(
                                commandOptional: Optional<ProtoCommands.Command>?,
                                keyEventOptional: Optional<KeycodeConverter.KeyEventInterface>?
                            ) {
                                    // An absent command leaves the candidate view as it was, while
                                    // requestCandidates clears it in that case.
                                    if (commandOptional == null || !commandOptional.isPresent()) {
                                            return
                                        }
                                        candidateView?.update(commandOptional.get())
                                        val output = commandOptional.get()?.getOutput()
                                        // The visibility is saved before it is changed so the
                                        // comparison below can see a change; if candidateView is
                                        // null, both sides are null and no notification is sent.
                                        val visibility = candidateView?.getVisibility()
                                        if (output != null && output.hasAllCandidateWords()) {
                                            candidateView?.setVisibility(View.VISIBLE)
                                        } else {
                                            // Output without candidates is allowed but candidate view is
                                            // supposed to be hidden in this case.
                                            candidateView?.setVisibility(View.INVISIBLE)
                                        }
                                        // For example, INVISIBLE to VISIBLE notifies the listener,
                                        // but a second candidate result while already VISIBLE does
                                        // not.
                                        if (visibility != candidateView?.getVisibility()) {
                                            // Visibility of the candidate view was changed.
                                            // In this case, we need to recalcurate frame height.
                                            eventListener?.onKeyboardFrameHeightChanged()
                                        }
                            }
                        })
                } else {
                    // Codes that produce no session key event are logged and dropped.
                    Logger.warn("unknown key code: " + keyCode)
                }
            }
        }

        public override fun onCancel() {
        }

    }

    /**
     * Orientation is re-evaluated before the rebuild so the new keyboard uses the heights for the
     * new orientation.
     */
    fun onConfigurationChanged(configuration: Configuration) {
        updateOrientation(configuration)
        refreshKeyboardView()
    }

    /**
     * Resources.getDimension returns the value in pixels as a float; callers round it up
     * themselves.
     */
    private fun getDimension(id: Int): Float {
        return context.getResources().getDimension(id)
    }

    private fun getInteger(id: Int): Int {
        return context.getResources().getInteger(id)
    }

    /**
     * Reset the keyboard.
     */
    fun reset() {
        // The mode returns to KANA before the rebuild so the keyboard specification is kana;
        // requestCandidates then refreshes the candidate view from the session.
        keyboardModel.setKeyboardMode(JapaneseSoftwareKeyboardModel.KeyboardMode.KANA)
        val currentConfiguration = context.getResources().getConfiguration()
        updateOrientation(currentConfiguration)
        refreshKeyboardView()
        requestCandidates()
    }

    fun setKeyboardEventListener(listener: StampKeyboardEventListener?) {
        eventListener = listener
    }

    /**
     * updateOrientation is run again here because earlier applyPreferences calls had no view, so
     * flick sensitivity and popup settings only reach the new view now.
     */
    fun setKeyboardView(keyboardView: KeyboardView?, candidateView: CandidateView?) {
        this.keyboardView = keyboardView
        this.candidateView = candidateView
        // The globe button is also disabled again in refreshKeyboardView after each setKeyboard.
        this.keyboardView?.setGlobeButtonEnabled(false)
        // set options here
        val info = EditorInfo()
        // The keyboard view receives an EditorInfo with the search IME action.
        info.imeOptions = EditorInfo.IME_ACTION_SEARCH
        this.keyboardView?.setEditorInfo(info)
        this.keyboardView?.setKeyEventHandler(keyEventHandler)

        // apply keyboard layout
        val currentConfiguration = context.getResources().getConfiguration()
        updateOrientation(currentConfiguration)
        refreshKeyboardView()
        // The listener is notified only after the new size has been applied to the parent view.
        eventListener?.onKeyboardFrameHeightChanged()
        this.candidateView?.setCandidateTextDimension(
            getDimension(R.dimen.candidate_text_size),
            getDimension(R.dimen.candidate_description_text_size)
        )
    }

    /**
     * Before setKeyboardView both calls do nothing, because the views are null.
     */
    fun setSkin(skin: Skin?) {
        keyboardView?.setSkin(skin)
        candidateView?.setSkin(skin)
    }

    /**
     * Read fresh on every call, with false as the default, so a changed preference takes effect on
     * the next updateOrientation.
     */
    private val isPortraitForLandscape: Boolean
        get() = preferences
            .getBoolean("pref_use_portrait_keyboard_settings_for_landscape_key", false)

    /**
     * Throws if keyboardView is null or its parent is not a View; the parent gets the full screen
     * width and the scaled keyboardHeight.
     */
    private fun refreshKeyboardView() {
        val screenWidth = this.screenWidth
        val height = keyboardHeight

        val parentView = keyboardView!!.getParent() as View
        val layoutParams = parentView.getLayoutParams()
        layoutParams.width = screenWidth
        layoutParams.height = height
        parentView.setLayoutParams(layoutParams)

        // The factory builds the keyboard for the current specification at exactly the width and
        // height applied to the parent.
        val keyboard = keyboardFactory.get(
            context.getResources(), this.keyboardModel.keyboardSpecification, screenWidth, height
        )
        keyboardView?.setKeyboard(keyboard)
        // Disabled again after setKeyboard, which runs on every refresh.
        keyboardView?.setGlobeButtonEnabled(false)
    }

    /**
     * Landscape settings are used only when this preference is false and the device is in
     * landscape. In every other case the portrait settings apply.
     */
    private fun updateOrientation(configuration: Configuration) {
        if (!isPortraitForLandscape) {
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                applyPreferences(Configuration.ORIENTATION_LANDSCAPE)
            } else {
                applyPreferences(Configuration.ORIENTATION_PORTRAIT)
            }
        } else {
            applyPreferences(Configuration.ORIENTATION_PORTRAIT)
        }
    }

    private fun applyPreferences(orientation: Int) {
        // This local preferences hides the SharedPreferences field and reads settings for the
        // given orientation only.
        val preferences = ClientSidePreference(this.preferences, context.getResources(), orientation)
        this.keyboardModel.setKeyboardLayout(preferences.getKeyboardLayout())
        this.keyboardModel.setInputStyle(preferences.getInputStyle())
        this.keyboardModel.setQwertyLayoutForAlphabet(preferences.isQwertyLayoutForAlphabet())
        // The preference is a percentage. Example: ratio 80 with input_frame_height 210.5 px gives
        // 168.4, which ceil turns into keyboardHeight 169.
        val keyboardHeightRatio: Float = preferences.getKeyboardHeightRatio() / 100.0f
        keyboardHeight = Math
            .ceil(getDimension(R.dimen.input_frame_height).toDouble() * keyboardHeightRatio)
            .toInt()
        // The two calls below are computed and their results dropped; only keyboardHeight and
        // menuBarHeight keep scaled values.
        Math.ceil(getDimension(R.dimen.narrow_frame_height).toDouble() * keyboardHeightRatio)
            .toInt()
        Math
            .ceil(
                getDimension(R.dimen.narrow_candidate_window_height).toDouble() *
                    keyboardHeightRatio
            )
            .toInt()
        // The menu bar uses the same ratio on button_frame_height, and ceil keeps it from
        // shrinking below the scaled value.
        menuBarHeight = Math
            .ceil(getDimension(R.dimen.button_frame_height).toDouble() * keyboardHeightRatio)
            .toInt()
        // The view calls are null-safe, so from init they only update the model and heights.
        keyboardView?.setFlickSensitivity(preferences.getFlickSensitivity())
        keyboardView?.setPopupEnabled(preferences.isPopupFeedbackEnabled())
    }

    /**
     * An absent command or output clears the view. Candidate words in the output are shown; an
     * output without them is shown and resets the context.
     */
    private fun requestCandidates() {
        // The callback is called with a command or with nothing; it never receives a key, since no
        // key is sent.
        sessionExecutor.submit(object : SessionExecutor.EvaluationCallback {
            public override fun onCompleted(
                commandOptional: Optional<ProtoCommands.Command>?,
                keyEventOptional: Optional<KeycodeConverter.KeyEventInterface>?
            ) {
                if (commandOptional == null || !commandOptional.isPresent()) {
                    candidateView?.update(null)
                    return
                }

                // Calling get is valid here only because the check above returned early when the
                // command is absent.
                if (commandOptional.get()?.getOutput() == null) {
                    candidateView?.update(null)
                } else if (commandOptional.get().getOutput()!!.hasAllCandidateWords()) {
                    candidateView?.update(commandOptional.get())
                } else {
                    // The context is reset only after the output has been passed to the view.
                    candidateView?.update(commandOptional.get())
                    // clear context
                    sessionExecutor.resetContext()
                }
            }
        })
    }

    private val screenWidth: Int
        get() {
            // DisplayMetrics.widthPixels follows the current rotation, so the width changes
            // between portrait and landscape.
            return context.getResources().getDisplayMetrics().widthPixels
        }
}
