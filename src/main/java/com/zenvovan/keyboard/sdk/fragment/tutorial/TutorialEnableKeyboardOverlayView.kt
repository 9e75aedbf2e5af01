/*
 * Full-screen overlay that shows how to turn the keyboard on in system settings: a hand image
 * slides toward a toggle that flips from off to on. Attaching to a window starts a timeline. The
 * animation is scheduled at once and runs 1100 ms later, and a close request fires after 3500 ms;
 * detaching cancels all three tasks. The close button, loss of window focus and the timeout each
 * call the close callback, which is set through setCloseCallback and may be null.
 */
package com.zenvovan.keyboard.sdk.fragment.tutorial

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.zenvovan.keyboard.sdk.R
import com.zenvovan.keyboard.sdk.util.KeyboardUtil
import java.lang.ref.WeakReference

class TutorialEnableKeyboardOverlayView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : RelativeLayout(context, attrs, defStyle) {

    private var handImageView: ImageView? = null

    private var toggleImageView: ImageView? = null

    private var closeCallback: EnableKeyboardOverlayCloseCallback? = null

    /**
     * Created with no Looper argument, so it uses the looper of the thread that builds the view.
     */
    private val handler = Handler()

    /**
     * Fixed at false, so only the Lollipop layout and drawables are ever used.
     */
    private val useKitKatLayout = false

    /**
     * The tasks are kept as fields so the same instances can be removed from the queues.
     */
    private val runAnimationTask = Runnable { this.runAnimation() }

    private val scheduleAnimationTask = Runnable { this.scheduleAnimation() }

    private val closeTimeoutTask = Runnable { this.notifyClose() }

    init {
        this.setupViews()
    }

    private fun setupViews() {
        if (useKitKatLayout) {
            LayoutInflater.from(context).inflate(R.layout.layout_tutorial_enable_keyboard_kitkat, this)
        } else {
            LayoutInflater.from(context).inflate(R.layout.layout_tutorial_enable_keyboard_lolipop, this)
        }

        val closeButtonView = this.findViewById<ImageView>(R.id.close_button_image_view)
        closeButtonView.setOnClickListener { view -> onCloseClicked(view) }

        this.toggleImageView = this.findViewById(R.id.toggle_view)
        this.handImageView = this.findViewById(R.id.hand_image_view)

        val iconImageView = this.findViewById<ImageView>(R.id.icon_image_view)
        // The layout may lack an icon view, in which case findViewById returns null.
        if (iconImageView != null) {
            val packageManager = context.packageManager
            val icon = packageManager.getApplicationIcon(context.applicationInfo)
            iconImageView.setImageDrawable(icon)
        }

        val name = KeyboardUtil.getAppName(context)
        val descriptionView = this.findViewById<TextView>(R.id.description_view)
        // Replaces the literal ${APP_NAME} placeholder in the inflated text with the app name,
        // matching case exactly.
        descriptionView.text = descriptionView.text.toString().replace("\${APP_NAME}", name, ignoreCase = false)

        val appNameView = this.findViewById<TextView>(R.id.app_name_view)
        appNameView.text = appNameView.text.toString().replace("\${APP_NAME}", name, ignoreCase = false)

        // Looks up a colour named colorPrimary in the app package. getIdentifier returns 0 when
        // none exists, which leaves the layout background unchanged.
        val resId = this.getResourceId("colorPrimary", "color")
        if (resId != 0) {
            val layout = this.findViewById<RelativeLayout>(R.id.enable_keyboard_root)
            layout.setBackgroundResource(resId)
        }
    }

    private fun restartAnimation() {
        animateHand()
    }

    private fun animateHand() {
        // Converts -100 dp to pixels; at density 3.0 this is -299.5, which toInt truncates to
        // -299.
        val translatePx = (-100.0f * this.context.resources.displayMetrics.density + 0.5f).toInt()

        val toX = if(this.useKitKatLayout) -translatePx else translatePx

        // Slides from toX back to the view's own position over 600 ms, and fillAfter keeps the
        // final transform once it ends.
        val animation = TranslateAnimation(toX.toFloat(), 0f, 0f, 0f)
        animation.duration = 600
        animation.fillAfter = true
        animation.setAnimationListener(object : Animation.AnimationListener {

            // The toggle shows off while the hand moves and on when it arrives.
            override fun onAnimationStart(animation: Animation) {
                if (useKitKatLayout) {
                    toggleImageView!!.setImageDrawable(context.resources.getDrawable(R.drawable.btn_toggle_off_kitkat))
                } else {
                    toggleImageView!!.setImageDrawable(context.resources.getDrawable(R.drawable.btn_toggle_off_lolipop))
                }
            }

            override fun onAnimationEnd(animation: Animation) {
                if (useKitKatLayout) {
                    toggleImageView!!.setImageDrawable(context.resources.getDrawable(R.drawable.btn_toggle_on_kitkat))
                } else {
                    toggleImageView!!.setImageDrawable(context.resources.getDrawable(R.drawable.btn_toggle_on_lolipop))
                }
            }

            override fun onAnimationRepeat(animation: Animation) {}

        })

        handImageView!!.startAnimation(animation)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Removes pending copies first so that reattaching does not queue the tasks twice.
        handler.removeCallbacks(scheduleAnimationTask)
        handler.removeCallbacks(closeTimeoutTask)
        handler.post(scheduleAnimationTask)
        handler.postDelayed(closeTimeoutTask, 3500L)
    }

    override fun onDetachedFromWindow() {
        handler.removeCallbacks(scheduleAnimationTask)
        handler.removeCallbacks(closeTimeoutTask)
        // runAnimationTask was posted through the view, not the handler, so it is removed from the
        // view's own queue.
        removeCallbacks(runAnimationTask)
        super.onDetachedFromWindow()
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        // Losing focus asks the callback to close the overlay at once.
        if(!hasWindowFocus)
            this.closeCallback?.onClose()
    }

    private fun notifyClose() {
        // Calls onClose only when a callback is set.
        val ref = WeakReference(this.closeCallback)
        if(ref.get() != null) {
            ref.get()?.onClose()
        }
    }

    private fun scheduleAnimation() {
        // Posted on the view's own queue and run once per attach, so the hand animates one time.
        postDelayed(runAnimationTask, 1100L)
    }

    private fun onCloseClicked(view: View) {
        this.closeCallback?.onClose()
    }

    private fun getResourceId(name: String, defType: String): Int {
        val context = context.applicationContext
        return context.resources.getIdentifier(name, defType, context.packageName)
    }

    private fun runAnimation() {
        this.restartAnimation()
    }

    fun setCloseCallback(callback: EnableKeyboardOverlayCloseCallback?) {
        this.closeCallback = callback
    }

    interface EnableKeyboardOverlayCloseCallback {
        fun onClose()
    }
}
