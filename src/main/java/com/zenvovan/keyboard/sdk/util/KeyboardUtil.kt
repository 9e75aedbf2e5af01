/*
 * Checks whether this app's own input method is enabled and set as the system default, and walks
 * the user through the input method settings screen and the system picker to change that. One
 * shared instance, built on the application context, holds the pending enable and select
 * callbacks. The host must forward onActivityResult and onWindowFocusChanged so those callbacks
 * fire. While the user is in settings, a 250 ms polling timer brings the calling activity back to
 * the front once the keyboard appears in the enabled list. Below Android O a bottom overlay is
 * also shown over the settings screen.
 */
package com.zenvovan.keyboard.sdk.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import android.view.Gravity
import android.view.WindowManager
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.zenvovan.keyboard.sdk.fragment.tutorial.TutorialEnableKeyboardOverlayView
import java.util.Timer
import java.util.TimerTask

/**
 * The constructor is private, so instances come only from sharedInstance. With a null context the
 * input method manager is null, and both isEnabled and isSelected return false.
 */
class KeyboardUtil private constructor(private val context: Context?) {

    /**
     * Enable Keyboard Variable / Check Enable & Select Method
     */
    private val inputMethodManager: InputMethodManager? = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
    private var pickerState: PickerState = PickerState.NONE
    /**
     * Set by requestEnable and delivered at most once from onActivityResult, then cleared. A
     * second requestEnable before that replaces it.
     */
    private var enableCallback: RequestEnableCallback? = null
    /**
     * Set by requestSelect and cleared once onWindowFocusChanged has delivered it.
     */
    private var selectCallback: RequestSelectCallback? = null
    /**
     * The polling timer from startEnableWatcher, on its own thread. It is cancelled when the
     * keyboard is found or when the enable result arrives.
     */
    private var timer: Timer? = null

    /**
     * Overlay shown while enabling the keyboard
     */
    private var windowManager: WindowManager? = null
    /**
     * Built once in initWindowParams and reused by every later showOverlay.
     */
    private var layoutParams: WindowManager.LayoutParams? = null
    private var overlayView: TutorialEnableKeyboardOverlayView? = null

    /**
     * Only an attached view is removed and nulled. A view that was created but never attached
     * stays in overlayView, and createOverlay then reuses it.
     */
    private fun removeOverlay() {
        if (windowManager != null && overlayView != null && overlayView!!.parent != null) {
            windowManager!!.removeViewImmediate(overlayView)
            overlayView = null
        }
    }

    /**
     * The overlay's close callback detaches it again through removeOverlay.
     */
    private fun createOverlay() {
        removeOverlay()
        initWindowParams()
        if (overlayView != null) return
        // Requires a non-null context; the !! throws otherwise.
        overlayView = TutorialEnableKeyboardOverlayView(context!!).apply {
            setCloseCallback(object : TutorialEnableKeyboardOverlayView.EnableKeyboardOverlayCloseCallback {
                override fun onClose() {
                    removeOverlay()
                }
            })
        }
    }

    private fun initWindowParams() {
        if (windowManager == null) {
            windowManager =
                    context?.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        }
        if (layoutParams == null) {
            layoutParams = WindowManager.LayoutParams().apply {
                // From Android O apps must use TYPE_APPLICATION_OVERLAY for such windows; older
                // versions use TYPE_TOAST.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    this.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                } else {
                    type = WindowManager.LayoutParams.TYPE_TOAST
                }
                format = PixelFormat.RGBA_8888
                // FLAG_NOT_FOCUSABLE leaves focus with the settings screen behind and passes
                // touches outside the overlay to it.
                flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                gravity = Gravity.BOTTOM
                x = 0
                y = 0
                width = WindowManager.LayoutParams.MATCH_PARENT
                height = WindowManager.LayoutParams.WRAP_CONTENT
            }
        }
    }

    /**
     * If addView throws, for example without overlay permission, the error is swallowed and the
     * enable flow continues without the overlay.
     */
    private fun showOverlay() {
        createOverlay()
        try {
            windowManager?.addView(overlayView, layoutParams)
        } catch (e: Exception) {
        }
    }

    /**
     * requestSelect sets PICKING. The first focus change, when the picker opens, moves it to
     * CHOSEN. The second, when focus returns, resets it to NONE and reports the result.
     */
    enum class PickerState {
        NONE, PICKING, CHOSEN
    }


    interface RequestEnableCallback {
        fun onEnabled(enabled: Boolean)
    }

    interface RequestSelectCallback {
        fun onSelected(selected: Boolean)
    }

    /**
     * True when any enabled input method belongs to this app's package. A null manager counts as
     * an empty list.
     */
    val isEnabled: Boolean
        get() {
            val packageName = context?.packageName
                    ?: return false
            val infoList = inputMethodManager?.enabledInputMethodList
                    ?: emptyList<InputMethodInfo>()
            return infoList.any { it.packageName == packageName }
        }

    /**
     * Takes the first installed input method from this package, enabled or not, and compares its
     * id with the DEFAULT_INPUT_METHOD secure setting.
     */
    val isSelected: Boolean
        get() {
            val packageName = context?.packageName
                    ?: return false
            val id = (inputMethodManager?.inputMethodList
                    ?: emptyList<InputMethodInfo>())
                    .firstOrNull { it.packageName == packageName }?.id
            // No input method from this package means not selected, and the setting is never read.
            if (TextUtils.isEmpty(id)) {
                return false
            }
            return TextUtils.equals(id, Settings.Secure.getString(context?.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD))
        }

    /**
     * Other request codes are ignored.
     */
    fun onActivityResult(requestCode: Int) {
        when (requestCode) {
            ENABLE_KEYBOARD_REQUEST_CODE -> {
                removeOverlay()
                // Re-check the enabled state after a short delay
                ThreadUtil.callDelayed({
                    // Cancelling the watcher here keeps it from relaunching the activity after the
                    // user has already come back.
                    timer?.cancel()
                    timer = null
                    val isEnabled = isEnabled
                    // The callback is cleared after one call, so a repeated result reports
                    // nothing.
                    if (enableCallback != null) {
                        enableCallback?.onEnabled(isEnabled)
                        enableCallback = null
                    }
                }, 250)
            }
        }
    }

    /**
     * Takes no argument, so gaining and losing focus each count as one step. For example,
     * requestSelect gives PICKING, the picker opening gives CHOSEN, and its closing reports
     * isSelected.
     */
    fun onWindowFocusChanged() {
        when (pickerState) {
            PickerState.NONE -> {
                // no-op
            }
            PickerState.PICKING -> {
                pickerState = PickerState.CHOSEN
            }
            PickerState.CHOSEN -> {
                pickerState = PickerState.NONE
                val isSelected = isSelected
                if (selectCallback != null) {
                    selectCallback?.onSelected(isSelected)
                    selectCallback = null
                }
            }
        }
    }

    /**
     * If the keyboard is already enabled, the callback gets true and no settings screen opens.
     * Otherwise the watcher starts and settings opens under ENABLE_KEYBOARD_REQUEST_CODE, so
     * onActivityResult can report the outcome.
     */
    fun requestEnable(activity: Activity, callback: RequestEnableCallback?) {
        if (isEnabled) {
            callback?.onEnabled(true)
            return
        }

        enableCallback = callback
        startEnableWatcher(activity)

        val intent = Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        activity.startActivityForResult(intent, ENABLE_KEYBOARD_REQUEST_CODE)
        // From O a toast naming the app is shown; on older versions the overlay is shown instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val appName = getAppName(activity)
            Toast.makeText(activity, "${appName}を選択してください", Toast.LENGTH_SHORT).show()
        } else {
            showOverlay()
        }
    }

    fun requestSelect(callback: RequestSelectCallback?) {
        if (isSelected) {
            callback?.onSelected(true)
            return
        }
        // With a null callback the picker still opens but the state stays NONE, so focus changes
        // report nothing.
        if (callback != null) {
            pickerState = PickerState.PICKING
        }
        selectCallback = callback
        inputMethodManager?.showInputMethodPicker()
    }

    /**
     * Any earlier timer is cancelled first, so only one watcher polls at a time. It starts after
     * 250 ms, then checks isEnabled every 250 ms on the timer thread.
     */
    private fun startEnableWatcher(activity: Activity?) {
        timer?.cancel()
        timer = null
        timer = Timer()
        val timerTask: TimerTask = object : TimerTask() {
            override fun run() {

                if (isEnabled) {
                    timer?.cancel()
                    timer = null
                    // CLEAR_TOP with SINGLE_TOP brings the existing instance of the calling
                    // activity back to the top, removes activities above it, and delivers the
                    // intent to it rather than creating a new one.
                    val restartIntent = Intent(activity!!.applicationContext, activity.javaClass)
                    restartIntent.flags = Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                    activity.startActivity(restartIntent)
                }
            }
        }
        timer?.scheduleAtFixedRate(timerTask, 250, 250)
    }

    /**
     * Same flow as the Activity overload, but the settings result arrives in the fragment's
     * onActivityResult. The watcher relaunches the fragment's host activity.
     */
    fun requestEnable(fragment: Fragment, callback: RequestEnableCallback?) {
        if (isEnabled) {
            callback?.onEnabled(true)
            return
        }

        enableCallback = callback
        startEnableWatcher(fragment.activity)

        val intent = Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        fragment.startActivityForResult(intent, ENABLE_KEYBOARD_REQUEST_CODE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val appName = getAppName(fragment.context)
            Toast.makeText(fragment.context, "${appName}を選択してください", Toast.LENGTH_SHORT).show()
        } else {
            showOverlay()
        }
    }

    companion object {
        private var instance: KeyboardUtil? = null

        @JvmStatic
        fun sharedInstance(context: Context?): KeyboardUtil {
            if (instance == null) {
                /** コンテキスト引数がApplicationContext以外の場合、そのコンテキストのライフサイクルに設定されるので
                 * ライフサイクルに寄らないようにするためにApplicationContextをセットする */
                instance = KeyboardUtil(context?.applicationContext)
            }
            return instance!!
        }

        private const val ENABLE_KEYBOARD_REQUEST_CODE = 10001

        @JvmStatic
        fun getAppName(context: Context?): String {
            val pm = context?.packageManager
                    ?: throw IllegalStateException("Required value was null.")

            return context.applicationContext
                    ?.applicationInfo
                    ?.loadLabel(pm)
                    .toString()
        }
    }
}
