/*
 * Runs a keyboard setup tutorial in three stages: turning the keyboard on, choosing it as the
 * input method, then opening the first settings screen. The current stage is held in state.
 * updateStepUi colours the step labels and sets which buttons are enabled for that stage, and for
 * some stages it schedules a check one second later. ensureEnabled and ensureSelected ask
 * KeyboardUtil, or for enabling a TutorialDialogFragment, whether to move on. Progress is saved as
 * State ordinals in the tutorialStep preference and dialog progress in tutorialStepDetail, and a
 * stage's screen-view event is skipped once the stored value has passed that stage.
 */
package com.zenvovan.keyboard.sdk.fragment.tutorial

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.zenvovan.keyboard.sdk.KeyboardSDK
import com.zenvovan.keyboard.sdk.R
import com.zenvovan.keyboard.sdk.app.Fragment
import com.zenvovan.keyboard.sdk.database.DatabaseManager
import com.zenvovan.keyboard.sdk.fragment.settings.FirstSettingsFragment
import com.zenvovan.keyboard.sdk.pref.KeyboardPreferences_
import com.zenvovan.keyboard.sdk.util.ColorUtil
import com.zenvovan.keyboard.sdk.util.KeyboardUtil

class TutorialActivateKeyboardFragment : Fragment(), TutorialDialogFragment.Callback {

    /**
     * Ordinals 0 to 4 are what the tutorialStep preference stores. Logging a stage usually stores
     * ordinal + 1, so a stored value of 5 means FIRST_SETTING has already been logged.
     */
    enum class State {
        ENABLE,
        BEFORE_SELECT,
        SELECT,
        BEFORE_FIRST_SETTING,
        FIRST_SETTING
    }

    /**
     * Ordinals act as thresholds for tutorialStepDetail. Showing the dialog stores 1 when the
     * stored value is 0 or less, and a finished enable request stores 2 when it is 1 or less.
     */
    enum class StateDetail {
        ENABLE_SHOW_DIALOG,
        ENABLE_SHOW_ENABLE_KEYBOARD_VIEW
    }


    /**
     * Advanced only through callbacks from ensureEnabled and ensureSelected, or by
     * transferToInputSettingPage. updateStepUi reads this to choose what to show.
     */
    private var state = State.ENABLE

    private var keyboardUtil: KeyboardUtil? = null
    private var keyboardSdk: KeyboardSDK? = null
    /**
     * Set by ensureEnabled and consumed by onTutorialDialogResult once the enable request reports
     * back.
     */
    private var pendingCallback: ((Boolean) -> Unit)? = null

    private var enableButton: AppCompatButton? = null
    private var selectButton: AppCompatButton? = null
    private var firstSettingButton: AppCompatButton? = null
    private var firstStep: TextView? = null
    private var secondStep: TextView? = null
    private var thirdStep: TextView? = null
    private var preferences: KeyboardPreferences_? = null
    private var databaseManager: DatabaseManager? = null
    /**
     * Pause before each automatic attempt to advance a stage.
     */
    private val delayMillis: Long = 1000
    private val logTag = "keyboardSdk_tutorial"

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setTitle("チュートリアル")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the request code is forwarded; resultCode and data are not passed to keyboardUtil.
        keyboardUtil?.onActivityResult(requestCode)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Reset before super so every new instance starts at the first stage.
        state = State.ENABLE
        super.onCreate(savedInstanceState)
        this.databaseManager = DatabaseManager.sharedInstance(context)
        this.keyboardUtil = KeyboardUtil.sharedInstance(context)
        this.keyboardSdk = KeyboardSDK.sharedInstance(context)
        this.preferences = KeyboardPreferences_(activity)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        // If the base Fragment already returns a view, all setup below is skipped and that view is
        // returned unchanged.
        var view = super.onCreateView(inflater, container, savedInstanceState)
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_tutorial_page_activate_keyboard, container, false)

            // A keyboard that is already enabled when the view is inflated skips the enable stage.
            if(keyboardUtil?.isEnabled == true) {
                state = State.BEFORE_SELECT
            }
            val imageView = view.findViewById<AppCompatImageView>(R.id.image_view)
            val logoId = getDrawableId("logo_tutorial")
            if(logoId != 0) {
                imageView.setImageResource(logoId)
            }

            enableButton = view.findViewById<AppCompatButton>(R.id.activate_button)
            val enableStringId = getStringId("keyboard_sdk_request_enable_button_text")
            if (enableStringId != 0) {
                enableButton?.setText(enableStringId)
            }

            enableButton?.setOnClickListener {
                onEnableButtonClicked(it)
            }

            // Always posted, even when the restore branches below return early. After one second
            // ensureEnabled either advances at once or shows the dialog.
            Handler().postDelayed({
                advanceToBeforeSelect()
            }, delayMillis)

            selectButton = view.findViewById<AppCompatButton>(R.id.select_button)
            selectButton?.setOnClickListener {
                onSelectButtonClicked(it)
            }

            val selectStringId = getStringId("keyboard_sdk_request_select_button_text")
            if (selectStringId != 0) {
                selectButton?.setText(selectStringId)
            }

            firstSettingButton = view.findViewById<AppCompatButton>(R.id.first_setting_button)
            firstSettingButton?.setOnClickListener {
                onFirstSettingButtonClicked(it)
            }

            val settingStringId = getStringId("keyboard_sdk_request_first_setting_button_text")
            if (settingStringId != 0) {
                firstSettingButton?.setText(settingStringId)
            }

            firstStep = view.findViewById<TextView>(R.id.first_step)
            secondStep = view.findViewById<TextView>(R.id.second_step)
            thirdStep = view.findViewById<TextView>(R.id.third_step)


           ColorUtil.setupButton(enableButton, this)
           ColorUtil.setupButton(selectButton, this)
           ColorUtil.setupButton(firstSettingButton, this)
            val storedStep = preferences?.tutorialStep()?.get()
            // Restores the layout for a stage past ENABLE only when a step has been stored.
            // Otherwise execution falls through to the first-stage layout below.
            if (storedStep != null && state != State.ENABLE) {
                if (state == State.BEFORE_SELECT) {
                    firstStep?.setTextColor(Color.parseColor("#2D87BB"))
                    secondStep?.setTextColor(Color.parseColor("#2D87BB"))
                    enableButton?.isEnabled = false
                    selectButton?.isEnabled = true
                    firstSettingButton?.isEnabled = false
                    // Logs only if the stored step is <= 1, then stores 2, as updateStepUi does.
                    if (storedStep <= State.BEFORE_SELECT.ordinal) {
                        Adjust.trackEvent(AdjustEvent("6x7uwo"));
                        Log.i(logTag, "Adjust sent event 画面表示「目次②ANYTYPEを選択する」")
                        keyboardSdk?.actionLog("画面表示「目次②ANYTYPEを選択する」")
                        preferences?.edit()?.tutorialStep()?.put(State.BEFORE_SELECT.ordinal + 1)?.apply()
                    }
                    return view
                }
                if (state == State.BEFORE_FIRST_SETTING) {
                    firstStep?.setTextColor(Color.parseColor("#2D87BB"))
                    secondStep?.setTextColor(Color.parseColor("#2D87BB"))
                    thirdStep?.setTextColor(Color.parseColor("#2D87BB"))
                    enableButton?.isEnabled = false
                    selectButton?.isEnabled = false
                    firstSettingButton?.isEnabled = true
                    // A stored step of 3 or less sends the user on through
                    // transferToInputSettingPage. Because selectButton was disabled just above,
                    // that call sends no event.
                    if (storedStep <= State.BEFORE_FIRST_SETTING.ordinal) {
                        transferToInputSettingPage()
                    }
                }
                return view
            }
            firstStep?.setTextColor(Color.parseColor("#2D87BB"))
            enableButton?.isEnabled =  true
            selectButton?.isEnabled = false
            firstSettingButton?.isEnabled = false
            // A missing stored step counts as 0, the ENABLE ordinal.
            val step = storedStep ?: 0
            if (step <= State.ENABLE.ordinal) {
                // The first-stage event is sent only when the send-adjust-log record or its field
                // is null. Either way 0, not 1, is stored, so the stored step stays at ENABLE.
                if (databaseManager!!.getSendAdjustLog()?.sendAdjustLog  == null) {
                    Adjust.trackEvent(AdjustEvent("1hluyt"));
                    Log.i(logTag, "Adjust sent event 画面表示「目次①ANYTYPEをオンにする」")
                    keyboardSdk?.actionLog("画面表示「目次①ANYTYPEをオンにする」")
                }
                preferences?.edit()?.tutorialStep()?.put(State.ENABLE.ordinal)?.apply()
            }

        }


        return view
    }


    override fun onTutorialDialogResult(requestCode: Int, result: TutorialDialogFragment.Result) {
        // 10000 matches the request code ensureEnabled passes to the dialog. Other codes and
        // non-positive results are ignored, and pendingCallback stays set.
        if (requestCode == 10000 && result == TutorialDialogFragment.Result.POSITIVE) {
            keyboardUtil?.requestEnable(this, object : KeyboardUtil.RequestEnableCallback {
                override fun onEnabled(enabled: Boolean) {
                    val storedStepDetail = preferences!!.tutorialStepDetail().get()
                    if (storedStepDetail <= StateDetail.ENABLE_SHOW_ENABLE_KEYBOARD_VIEW.ordinal ) {
                        preferences?.edit()?.tutorialStepDetail()?.put(StateDetail.ENABLE_SHOW_ENABLE_KEYBOARD_VIEW.ordinal + 1)?.apply()
                    }
                    // The callback runs once and is then cleared, so any later onEnabled call only
                    // updates the preference.
                    if (pendingCallback != null) {
                        pendingCallback?.invoke(enabled)
                        pendingCallback = null
                    }
                }
            })
        }
    }

    private fun onEnableButtonClicked(v: View) {
        // Does nothing; enabling is requested by the delayed callback posted in onCreateView.
    }

    /**
     * Moves to BEFORE_SELECT and redraws only when enabling succeeds; a false result leaves the
     * stage unchanged.
     */
    private fun advanceToBeforeSelect() {
        ensureEnabled{
            if(it) {
                state = State.BEFORE_SELECT
                updateStepUi()
            }
        }
    }

    private fun advanceToSelect() {
        ensureSelected{
            if(it) {
                state = State.SELECT
                updateStepUi()
            }
        }
    }

    private fun onSelectButtonClicked(v: View) {
        // Opens the system input method picker so the user can choose the keyboard. Enabling
        // firstSettingButton does not change state.
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showInputMethodPicker()
        firstSettingButton?.isEnabled = true
    }

    private fun advanceToFirstSetting() {
        ensureSelected{
            if(it) {
                state = State.FIRST_SETTING
                updateStepUi()
            }
        }
    }
    /**
     * transferToInputSettingPage sets state to FIRST_SETTING first, so the following updateStepUi
     * call replaces this fragment with FirstSettingsFragment.
     */
    private fun onFirstSettingButtonClicked(v: View) {
        transferToInputSettingPage()
        updateStepUi()
    }

    /**
     * Only delegates to keyboardUtil; nothing in this class calls it.
     */
    fun onWindowFocusChanged() {
        keyboardUtil?.onWindowFocusChanged()
    }
    /**
     * Stores 3 (the BEFORE_FIRST_SETTING ordinal) and jumps state to FIRST_SETTING without
     * redrawing. A redraw happens only when the caller follows with updateStepUi, as
     * onFirstSettingButtonClicked does.
     */
    fun transferToInputSettingPage() {
        preferences?.edit()?.tutorialStep()?.put(State.BEFORE_FIRST_SETTING.ordinal)?.apply()
        state = State.FIRST_SETTING
        if (selectButton?.isEnabled == true) {
            //画面表示「目次③入力方法を選択する」
            Adjust.trackEvent(AdjustEvent("86p24z"));
            Log.i(logTag, "Adjust sent event  画面表示「目次③入力方法を選択する」 transferToInputSettingPage")
            keyboardSdk?.actionLog("画面表示「目次③入力方法を選択する」")
        }
    }


    /**
     * Applies the UI for the current state and, the first time a stage is reached, logs it and
     * stores ordinal + 1. Example: entering BEFORE_SELECT (ordinal 1) with stored step 0 or 1
     * sends the event and stores 2; with 2 stored, nothing is sent.
     */
    private fun updateStepUi() {
        val storedStep = preferences!!.tutorialStep().get()
        if (state.ordinal < State.values().size) {
            when (state) {
                State.ENABLE -> {
                    firstStep?.setTextColor(Color.parseColor("#2D87BB"))
                    enableButton?.isEnabled =  true
                    selectButton?.isEnabled = false
                    firstSettingButton?.isEnabled = false
                    if (storedStep <= state.ordinal) {
                        Adjust.trackEvent(AdjustEvent("1hluyt"));
                        Log.i(logTag, "Adjust sent event 画面表示「目次①ANYTYPEをオンにする」 setupCurrentStepFragment")
                        keyboardSdk?.actionLog("画面表示「目次①ANYTYPEをオンにする」")
                        preferences?.edit()?.tutorialStep()?.put(state.ordinal + 1)?.apply()
                    }
                }
                State.BEFORE_SELECT -> {
                    secondStep?.setTextColor(Color.parseColor("#2D87BB"))
                    enableButton?.isEnabled =  false
                    selectButton?.isEnabled = true
                    firstSettingButton?.isEnabled = false
                    state = State.BEFORE_SELECT

                    // After one second, checks whether the keyboard is selected and moves to
                    // SELECT if it is.
                    Handler().postDelayed({
                        advanceToSelect()
                    }, delayMillis)
                    if (storedStep <= state.ordinal) {
                        Adjust.trackEvent(AdjustEvent("6x7uwo"));
                        Log.i(logTag, "Adjust sent event 画面表示「目次②ANYTYPEを選択する」 setupCurrentStepFragment")
                        keyboardSdk?.actionLog("画面表示「目次②ANYTYPEを選択する」")
                        preferences?.edit()?.tutorialStep()?.put(state.ordinal + 1)?.apply()
                    }
                }
                State.SELECT -> {
                    secondStep?.setTextColor(Color.parseColor("#2D87BB"))
                    enableButton?.isEnabled =  false
                    selectButton?.isEnabled = true
                    firstSettingButton?.isEnabled = false
                    // If the keyboard is already selected, this runs synchronously and redraws as
                    // BEFORE_FIRST_SETTING before the check below. That check then reads state
                    // ordinal 3. With stored step 2, the nested call stores 4, and this branch
                    // then sends its event and stores 4 again.
                    ensureSelected{
                        if(it) {
                            state = State.BEFORE_FIRST_SETTING
                            updateStepUi()
                        }
                    }
                    if (storedStep <= state.ordinal) {
                        Adjust.trackEvent(AdjustEvent("86p24z"));
                        Log.i(logTag, "Adjust sent event  画面表示「目次③入力方法を選択する」 setupCurrentStepFragment")
                        keyboardSdk?.actionLog("画面表示「目次③入力方法を選択する」")
                        preferences?.edit()?.tutorialStep()?.put(state.ordinal + 1)?.apply()
                    }
                }
                State.BEFORE_FIRST_SETTING -> {
                    thirdStep?.setTextColor(Color.parseColor("#2D87BB"))
                    enableButton?.isEnabled =  false
                    selectButton?.isEnabled = false
                    firstSettingButton?.isEnabled = true
                    // After one second, checks selection again and moves to FIRST_SETTING, which
                    // opens the settings fragment.
                    Handler().postDelayed({

                        advanceToFirstSetting()
                    }, delayMillis)
                    // This stage sends no event and only advances the stored step to 4.
                    if (storedStep <= state.ordinal) {
                        preferences?.edit()?.tutorialStep()?.put(state.ordinal + 1)?.apply()
                    }


                }
                State.FIRST_SETTING -> {
                    thirdStep?.setTextColor(Color.parseColor("#2D87BB"))
                    enableButton?.isEnabled =  false
                    selectButton?.isEnabled = false
                    firstSettingButton?.isEnabled = true
                    val fragment = FirstSettingsFragment.newInstance()
                    // The transaction is skipped when the fragment is detached, and the stage is
                    // still logged below.
                    if (activity != null) {
                        val ft = activity?.supportFragmentManager?.beginTransaction()
                        ft?.replace(R.id.container, fragment, fragment.javaClass.getName())
                        ft?.commit()
                    }
                    // A stored step of 4 or less sends the settings-screen event and stores 5, the
                    // highest value written.
                    if (storedStep <= state.ordinal) {
                        Adjust.trackEvent(AdjustEvent("pb96ev"));
                        Log.i(logTag, "Adjust sent event 画面表示「入力方法を設定する」 setupCurrentStepFragment")
                        keyboardSdk?.actionLog("画面表示「入力方法を設定する」")
                        preferences?.edit()?.tutorialStep()?.put(state.ordinal + 1)?.apply()
                    }
                }
            }
        } else {
            finishWithResult(Activity.RESULT_OK)
        }
    }



    /**
     * Already selected: the callback runs at once with true. Otherwise the answer comes from
     * keyboardUtil through requestSelect. This path does not touch pendingCallback.
     */
    private fun ensureSelected(callback: ((Boolean) -> Unit)?) {
        if (keyboardUtil?.isSelected == true) {
            callback?.invoke(true)
            return
        }
        keyboardUtil?.requestSelect(object : KeyboardUtil.RequestSelectCallback {
            override fun onSelected(selected: Boolean) {
                callback?.invoke(selected)
            }
        })
    }

    private fun ensureEnabled(callback: ((Boolean) -> Unit)?) {
        // Assigned even on the fast path below, where the callback is invoked directly and still
        // left stored.
        pendingCallback = callback
        if (keyboardUtil?.isEnabled == true) {
            callback?.invoke(true)
            return
        }

        val storedStepDetail = preferences!!.tutorialStepDetail().get()
        // The dialog-view event is sent only while tutorialStepDetail is 0 or less; storing 1
        // stops it from repeating.
        if (storedStepDetail <= StateDetail.ENABLE_SHOW_DIALOG.ordinal) {
            //画面表示「安全にご利用できます」
            Adjust.trackEvent(AdjustEvent("wog1m2"));
            Log.i(logTag, "Adjust sent event 画面表示「安全にご利用できます」")
            keyboardSdk?.actionLog("画面表示「安全にご利用できます」")
            preferences?.edit()?.tutorialStepDetail()?.put(StateDetail.ENABLE_SHOW_DIALOG.ordinal + 1)?.apply()
        }
        // The user's answer returns through onTutorialDialogResult with this request code.
        TutorialDialogFragment().show(this, 10000)
    }

    /**
     * Both calls are skipped when the fragment has no activity.
     */
    private fun finishWithResult(resultCode: Int) {
        activity?.setResult(resultCode)
        activity?.finish()
    }

    companion object {
        /**
         * Creates the fragment with an empty arguments bundle; it reads no arguments.
         */
        @JvmStatic
        fun newInstance(): TutorialActivateKeyboardFragment {
            return TutorialActivateKeyboardFragment().apply {
                arguments = Bundle().apply {
                }
            }
        }
    }

}
